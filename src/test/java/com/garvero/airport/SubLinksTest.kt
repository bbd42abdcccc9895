/*
 * Tests of the home's tiles that lead elsewhere: dialer, directions, web links, the map, next
 * flight, booking, top destinations and explore. Each test launches the app at the default airport
 * and taps a tile by its text. It then reads the intent the home started from its shadow, or waits
 * for the tile's screen to show its texts. Destination pickers are never run: answer hands back
 * the madrid intent.
 */
package com.garvero.airport

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.garvero.airport.activities.MapsActivity
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Start

@RunWith(RobolectricTestRunner::class)
class SubLinksTest {

    /**
     * What a picked airport returns: its iata code and title.
     */
    private val madrid = Intent().putExtra("iata", "MAD").putExtra("title", "Madrid Barajas Airport")

    @Test
    fun phoneDirectionsAndLinkTilesOpenTheDialerMapsAndBrowser() {
        val main = Start.launchApp()
        tap(main, "Phone")
        val dial = shadowOf(main).nextStartedActivity
        // Comparing pairs checks action and number in one assertion.
        assertEquals(Intent.ACTION_DIAL to "tel:+34 928 86 05 00", dial.action to dial.dataString)
        tap(main, "Directions")
        // The destination is a query parameter built from the airport code and the word airport.
        assertEquals("FUE airport", shadowOf(main).nextStartedActivity.data!!.getQueryParameter("destination"))
        for ((tile, url) in listOf("Website" to "http://fue-airport.example/", "Wiki" to "https://en.wikipedia.org/wiki/Fuerteventura_Airport",
                "Food & shops" to "http://fue-airport.example/shops", "Lounges" to "http://fue-airport.example/lounges")) {
            tap(main, tile)
            // The tile name is the assertion message, so a failure names the tile.
            assertEquals(tile, url, shadowOf(main).nextStartedActivity.dataString)
        }
    }

    @Test
    fun locationMapShowsTheAirportsSpotTitledWithItsName() {
        val main = Start.launchApp()
        tap(main, "Location map")
        val map = Start.follow(main, MapsActivity::class.java)
        assertEquals("Fuerteventura Airport", map.title)
        // The map screen's content is a WebView; its last loaded URL carries the airport's
        // coordinates as mlat and mlon.
        val page = shadowOf(map.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.webkit.WebView).lastLoadedUrl
        assertTrue(page, page.contains("mlat=28.4527&mlon=-13.8638"))
    }

    @Test
    fun nextFlightListsTheUpcomingDeparturesToThePickedDestination() {
        val main = Start.launchApp()
        tap(main, "Next flight")
        tap(main, "Choose destination")
        answer(main, Activity.RESULT_OK, madrid)
        // The expected list depends on the clock: only departures after now in the airport's zone
        // are listed. At 12:00, for example, 20:00 and 23:30 remain; after 23:30 none do, and the
        // no-flights text is awaited instead.
        val now = LocalTime.now(ZoneId.of("Atlantic/Canary"))
        val expected = listOf("08:50" to "IB3821", "20:00" to "IB3826", "23:30" to "IB3828")
            .filter { LocalTime.parse(it.first).isAfter(now) }.map { "${it.first}  ${it.second}  Iberia" }
        waitForText(main, if (expected.isEmpty()) app.getString(R.string.no_flights) else expected[0])
        // The two-space "IB" marker picks the flight rows from all shown texts; their order must
        // be by departure time.
        assertEquals(expected, Start.texts(main).filter { it.contains("  IB") })
    }

    @Test
    fun bookFlightsSearchesFromTheAirportToThePickedDestinationOnADate() {
        val main = Start.launchApp()
        tap(main, "Book flights")
        // The origin row joins code and name with two spaces.
        waitForText(main, "FUE  Fuerteventura Airport")
        tap(main, "Choose destination")
        answer(main, Activity.RESULT_OK, madrid)
        // The date is typed straight into the field.
        main.findViewById<EditText>(R.id.offers_date)!!.setText("2026-12-24")
        tap(main, "Search")
        // The search URI's q parameter spells out origin, destination and date.
        assertEquals("Flights from FUE to MAD on 2026-12-24", shadowOf(main).nextStartedActivity.data!!.getQueryParameter("q"))
    }

    @Test
    fun topDestinationsGroupDeparturesByCityMostFlightsFirst() {
        val main = Start.launchApp()
        tap(main, "Top destinations")
        waitForText(main, "3 flights")
        val texts = Start.texts(main)
        // Each city's name is followed directly by its count, and cities with more flights come
        // first, so Madrid with 3 is above London.
        assertEquals(listOf("Madrid", "3 flights"), texts.subList(texts.indexOf("Madrid"), texts.indexOf("Madrid") + 2))
        assertTrue(texts.indexOf("Madrid") < texts.indexOf("London"))
    }

    @Test
    fun exploreListsTheAttractionsNearTheAirport() {
        val main = Start.launchApp()
        tap(main, "Explore")
        waitForText(main, "Corralejo Dunes")
        assertTrue(showsText(main, "The island's old capital in the mountains."))
    }
}
