/*
 * Robolectric tests of the Airport model and the schedule screens, run against StubServer. They
 * cover arrival and departure lists split into time-window sections, the missing-airport report,
 * empty schedules, section length, weather, ratings, food shops, and saving, reloading and
 * clearing an airport in shared preferences. The headers helper serves a chosen JSON schedule and
 * returns the section titles that getSchedules builds from it.
 */
package com.garvero.airport

import com.garvero.airport.airport.Schedules
import com.garvero.airport.common.Airport
import com.garvero.airport.common.FoodShopTypes
import com.jakewharton.threetenabp.AndroidThreeTen
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.Start
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AirportTest {

    /** The app's start does this before any time-zone use, as AirportHome.onCreate. */
    @Before
    fun timeZones() {
        // Time-zone data must be initialised before any ZonedDateTime or zone lookup in the tests
        // below.
        AndroidThreeTen.init(app)
    }

    /**
     * Evaluates StubServer.instance before setting the code, so the test airport's calls have the
     * stub to reach.
     */
    private fun airport(iata: String) = Airport().apply { StubServer.instance; this.iata = iata }

    @Test
    fun arrivalsAndDeparturesButtonsListSectionsAndFlightsAndReportMissingAirports() {
        val main = Start.launchApp()
        tap(main, "Arrivals")
        // Section headers carry today's date in the Atlantic/Canary zone, so the expected text is
        // built the same way instead of fixed.
        val today = LocalDate.now(ZoneId.of("Atlantic/Canary")).format(DateTimeFormatter.ofPattern("MMM dd"))
        waitForText(main, "08:00  IB3820  Iberia")
        for (text in listOf("$today, 08:00  -  14:00", "Madrid  ·  landed  ·  T1  ·  Gate 3", "$today, 14:00  -  20:00", "19:15  IB3825  Iberia"))
            assertTrue(text, showsText(main, text))
        assertTrue(showsText(main, "HAM  ·  scheduled"))
        // The report is awaited rather than checked at once, and must include HAM.
        Start.waitFor("the missing airport report") { "HAM" in StubServer.instance.missing }

        main.onBackPressed()
        tap(main, "Departures")
        waitForText(main, "08:50  IB3821  Iberia")
        assertTrue(showsText(main, "London  ·  scheduled  ·  T1  ·  Gate 8"))
    }

    @Test
    fun schedulesSayWhenThereAreNoFlights() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val schedules = Schedules.newInstance("arrival")
        schedules.airport = airport("ZZZ")
        main.supportFragmentManager.beginTransaction().replace(R.id.main_content, schedules).commitNow()
        waitForText(main, app.getString(R.string.no_flights))
    }

    private fun headers(vararg times: String): List<String> {
        val airport = Airport()
        // Each entry uses the same scheduled time for departure and arrival, so either list gets
        // the same sections.
        val entries = times.joinToString(",") { """{"departure":{"scheduledTime":"$it"},"arrival":{"scheduledTime":"$it"}}""" }
        withServerAnswering("[$entries]") { assertTrue(airport.getSchedules("arrival")) }
        // Only the section marker entries carry titles; flight entries are dropped.
        return airport.arrivals.filter { it.section }.map { it.sectionTitle }
    }

    @Test
    fun anEntryAfterAGapOpensTheSectionThatHoldsItAndEndLabelsKeepTheMonth() {
        // Six-hour windows starting at 21:00 run 21:00, 03:00, 09:00. The first label crosses
        // midnight, so its end keeps the month. The 10:00 entry lands in the 09:00 to 15:00
        // window, and the empty 03:00 to 09:00 window gets no header.
        assertEquals(listOf("Mar 31, 21:00  -  Apr 01, 03:00", "Apr 01, 09:00  -  15:00"),
            headers("2026-03-31T21:00", "2026-04-01T10:00"))
    }

    @Test
    fun twoHundredFiftyEntriesGetThreeHourSections() {
        // 250 entries one minute apart run from 08:00 to 12:09, so two three-hour windows cover
        // them.
        val times = (0 until 250).map { java.time.LocalDateTime.parse("2026-03-05T08:00").plusMinutes(it.toLong()).toString() }
        assertEquals(listOf("Mar 05, 08:00  -  11:00", "Mar 05, 11:00  -  14:00"), headers(*times.toTypedArray()))
    }

    @Test
    fun weatherRatingsAndFoodShopsComeFromTheService() {
        val fue = airport("FUE")
        fue.updateWeatherAndRating()
        // Star counts are listed from one star to five.
        assertEquals(listOf(2, 0, 0, 7, 12), fue.ratings.run { listOf(oneStarCount, twoStarCount, threeStarCount, fourStarCount, fiveStarCount) })
        assertEquals(21.4, fue.weather.temp, 0.0)
        assertEquals("800", fue.weather.statusCode)

        assertTrue(fue.getFoodShops())
        assertEquals(listOf(FoodShopTypes.DINE to "Cafe Maxorata", FoodShopTypes.SHOP to "Island Duty Free"), fue.foodShops.map { it.type to it.name })
        val none = airport("ZZZ")
        // An airport the service has no shops for returns false and leaves the list empty.
        assertFalse(none.getFoodShops())
        assertTrue(none.foodShops.isEmpty())
    }

    @Test
    fun fetchedAirportIsSavedLoadedWhileFreshAndCleared() {
        val fetched = Airport()
        StubServer.instance
        fetched.fetchAirport("FUE")
        // Saved with the current time as last update, so the load right after counts as fresh.
        fetched.saveDataToPrefs(prefs())
        val loaded = Airport()
        assertTrue(loaded.loadDataFromPrefs(prefs()))
        assertEquals("Fuerteventura Airport", loaded.title)
        assertEquals("Atlantic/Canary", loaded.city.timezoneID)
        assertEquals(28.4527, loaded.city.location.latitude, 1e-5)
        assertEquals(24.6, loaded.weather.tempMax, 1e-5)

        // Making the saved data as old as possible makes loadDataFromPrefs refuse it.
        prefs().edit().putLong("airport_lastupd", 0L).commit()
        assertFalse(Airport().loadDataFromPrefs(prefs()))

        // clearData empties the fetched fields but keeps the airport code.
        loaded.clearData()
        assertEquals("", loaded.title)
        assertEquals("FUE", loaded.iata)
    }
}
