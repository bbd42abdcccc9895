/*
 * Tests of trips and packing lists. Trips are added from the home tile and checked on screen and
 * in DatabaseHandler; they can be deleted after a confirmation dialog, shared, and must survive
 * recreation. Packing lists are made from a picked template. addTrip runs the shared form path:
 * open the tile, choose the kind, fill the name and dates, pick London through an answered picker
 * result, save and wait for the name.
 */
package com.garvero.airport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.garvero.airport.database.DatabaseHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.Start
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TripsAndPackingTest {

    /**
     * What the city picker returns: title, country and country code.
     */
    private val london = Intent().putExtra("title", "London").putExtra("country", "United Kingdom").putExtra("countrycode", "GB")

    private fun fill(activity: Activity, vararg fields: Pair<Int, String>) {
        for ((id, text) in fields) activity.findViewById<EditText>(id)!!.setText(text)
    }

    /** From the home's Add flight trip tile, adds a trip of the kind behind button, in London. */
    private fun addTrip(main: MainActivity, button: String, name: String) {
        tap(main, "Add flight trip")
        tap(main, button)
        // Dates go in as ISO text; 2026-12-24 is a Thursday, so it shows as "Thu, Dec 24", and the
        // end shows as "Mon, Dec 28".
        fill(main, R.id.trip_name to name, R.id.trip_start to "2026-12-24", R.id.trip_end to "2026-12-28")
        tap(main, "Pick city")
        answer(main, Activity.RESULT_OK, london)
        // The picked city shows as city and country before saving.
        assertTrue(showsText(main, "London, United Kingdom"))
        tap(main, "Save")
        waitForText(main, name)
    }

    @Test
    fun addFlightTripTileOpensTheFlightFormAndTheTripIsListed() {
        val main = Start.launchApp()
        // The tile opens the flight form at once, with no kind button; a flight needs only a name
        // and a start date here.
        tap(main, "Add flight trip")
        fill(main, R.id.trip_name to "IB3821", R.id.trip_start to "2026-12-24", R.id.trip_reservation to "X7Q2", R.id.trip_notes to "Window seat")
        tap(main, "Save")
        waitForText(main, "IB3821")
        assertTrue(showsText(main, "Thu, Dec 24"))
        // single() also fails unless exactly one flight trip is stored.
        assertEquals("X7Q2", DatabaseHandler(app).getFlightTrips().single().reservationNo)
    }

    @Test
    fun hotelTripShowsItsDetailsAndIsDeletedAfterConfirmation() {
        val main = Start.launchApp()
        addTrip(main, "Add hotel", "Hotel Playa")
        tap(main, "Hotel Playa")
        for (text in listOf("Thu, Dec 24", "Mon, Dec 28", "London", "London, United Kingdom")) assertTrue(text, showsText(main, text))
        tap(main, "Delete")
        // Deleting asks first; the dialog's positive button confirms.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Back on the list, which is known by its Add hotel button.
        Start.waitFor("the list") { findText(main, "Add hotel") != null }
        assertFalse(showsText(main, "Hotel Playa"))
        assertTrue(DatabaseHandler(app).getHotelTrips().isEmpty())
    }

    @Test
    fun carTripIsSharedAsAnImageAndSurvivesRecreation() {
        StubServer.instance
        // Built with a kept controller, since recreate() needs it; launchApp returns only the
        // activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Start.waitForHome(controller.get())
        addTrip(controller.get(), "Add car", "Seat Ibiza")
        tap(controller.get(), "Seat Ibiza")
        tap(controller.get(), "Share")
        val chooser = shadowOf(controller.get()).nextStartedActivity
        // The chooser wraps the real share intent in EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The image goes out through the app's FileProvider authority.
        assertEquals("com.frugalflyer.airport.fue.fileProvider", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=com.frugalflyer.airport.fue"))

        // Tears the activity down and builds it again; the trip's texts must still be shown.
        controller.recreate()
        for (text in listOf("Seat Ibiza", "Thu, Dec 24", "Mon, Dec 28", "London, United Kingdom")) assertTrue(text, showsText(controller.get(), text))
    }

    @Test
    fun newPackingListTileMakesAListFromAPickedTemplate() {
        val main = Start.launchApp()
        tap(main, "New packing list")
        fill(main, R.id.packing_name to "Summer")
        tap(main, "Pick template")
        // The template picker returns only the template's title.
        answer(main, Activity.RESULT_OK, Intent().putExtra("title", "Beach holiday"))
        tap(main, "Save")
        waitForText(main, "Summer")
        // The list's items come from the template, joined by commas.
        assertTrue(showsText(main, "Passport, Swimsuit, Sunscreen"))
    }
}
