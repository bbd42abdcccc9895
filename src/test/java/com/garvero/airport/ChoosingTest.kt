/*
 * Tests of choosing things through pickers: the home's airport search control, the autocomplete
 * activity for airlines, currencies and packing templates, and the city picker. A picker is built
 * with Robolectric, either from the intent the home launched or from a fresh one. Text is typed
 * into its search box and a row is tapped through the shared tap helper. The picker's result code
 * and intent are then read from its shadow, and where the home started it, they are handed back
 * with receiveResult.
 */
package com.garvero.airport

import android.app.Activity
import android.content.Intent
import com.garvero.airport.activities.AutoCompleteRecyclerAdapter
import com.garvero.airport.activities.AutocompleteActivity
import com.garvero.airport.activities.CityPickerActivity
import com.garvero.airport.common.AutoCompleteType
import com.garvero.airport.common.Currency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Start
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ChoosingTest {

    /**
     * Touching the lazy instance starts the stub server and sets the JVM's http proxy to it, so
     * activities built directly here, not through Start, still reach it.
     */
    @Before
    fun server() {
        StubServer.instance
    }

    /**
     * Builds the picker the way the home launches it, with the type enum as a Serializable extra;
     * setup() takes it through create, start and resume.
     */
    private fun autocomplete(type: AutoCompleteType) = Robolectric.buildActivity(AutocompleteActivity::class.java,
        Intent(app, AutocompleteActivity::class.java).putExtra("type", type)).setup().get()

    /** Types text in the picker's search box, waits for the row showing row and taps it. */
    private fun pick(picker: Activity, text: String, row: String): Intent {
        // Setting the text starts the search; tap then polls until a view whose whole text equals
        // row is shown.
        picker.findViewById<android.widget.EditText>(R.id.search_text)!!.setText(text)
        tap(picker, row)
        // Checking RESULT_OK first makes a tap that picked nothing fail here, before the caller
        // reads extras.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        return shadowOf(picker).resultIntent
    }

    @Test
    fun searchControlChoosesAnotherAirportAndCancellingKeepsTheCurrentOne() {
        val main = Start.launchApp()
        tap(main, "Search another airport")
        // answer returns RESULT_CANCELED with no data, as backing out of the picker would; the
        // home must keep the airport it had.
        answer(main, Activity.RESULT_CANCELED, null)
        assertTrue(showsText(main, "GCFV"))

        // A chosen airport that can't be fetched shows the network error; retry brings back the saved one.
        tap(main, "Search another airport")
        // Every request in this block gets plain text instead of airport JSON, so loading MAD ends
        // in the network error text.
        withServerAnswering("Service Unavailable") {
            answer(main, Activity.RESULT_OK, Intent().putExtra("iata", "MAD"))
            waitForText(main, app.getString(R.string.network_unavailable))
        }
        // Retry runs after the block has put the stub server's port back, so the reload brings
        // back the saved airport, not MAD, and the loading overlay ends invisible.
        tap(main, "Retry")
        waitForText(main, "GCFV")
        assertEquals(android.view.View.INVISIBLE, main.findViewById<android.view.View>(R.id.airport_loading_root)!!.visibility)

        tap(main, "Search another airport")
        // Here the launched intent is taken by hand instead of through answer, so the real picker
        // can run and its own result can be fed back.
        val launched = shadowOf(main).nextStartedActivityForResult
        assertEquals(AutoCompleteType.AIRPORT, launched.intent.getSerializableExtra("type"))
        val picker = Robolectric.buildActivity(AutocompleteActivity::class.java, launched.intent).setup().get()
        val chosen = pick(picker, "madrid", "Madrid Barajas Airport")
        assertEquals("MAD", chosen.getStringExtra("iata"))
        // Delivers the picker's intent to the home as the system would for a finished activity.
        shadowOf(main).receiveResult(launched.intent, Activity.RESULT_OK, chosen)
        waitForText(main, "LEMD")
        assertTrue(showsText(main, "Madrid, Madrid, Spain"))
        // The data holds no web, wiki, food shop or lounge links for Madrid: no tiles for them.
        for (tile in listOf("Website", "Wiki", "Food & shops", "Lounges")) assertTrue(tile, findText(main, tile) == null)

        // The search control shows again once the chosen airport is on screen, so a second one can be chosen.
        tap(main, "Search another airport")
        val again = shadowOf(main).nextStartedActivityForResult
        val second = Robolectric.buildActivity(AutocompleteActivity::class.java, again.intent).setup().get()
        shadowOf(main).receiveResult(again.intent, Activity.RESULT_OK, pick(second, "gatwick", "London Gatwick Airport"))
        waitForText(main, "EGKK")
        // The activity title follows the loaded airport's name.
        assertEquals("London Gatwick Airport", main.title)
    }

    @Test
    fun autocompleteRowsForAirlinesCurrenciesAndTemplatesReturnTheTappedItem() {
        // Each type returns a different extra: iata for airlines, code for currencies, title for
        // templates.
        assertEquals("IB", pick(autocomplete(AutoCompleteType.AIRLINE), "iber", "Iberia (IB)").getStringExtra("iata"))
        // A currency with no flag still shows its name.
        assertEquals("XAU", pick(autocomplete(AutoCompleteType.CURRENCY), "gold", "XAU (Gold)").getStringExtra("code"))
        // A row bound again to a currency with no flag drops the flag it showed.
        val rows = AutoCompleteRecyclerAdapter(arrayListOf(Currency("GBP", "Pound sterling", "gb"), Currency("XAU", "Gold", "")), AutoCompleteType.CURRENCY)
        // One holder is bound first to GBP, which has a flag code, then to XAU, whose flag code is
        // empty, so the same recycled row must clear its image.
        val row = rows.onCreateViewHolder(android.widget.FrameLayout(app), 0)
        val flag = row.itemView.findViewById<android.widget.ImageView>(R.id.autocomplete_cur_flag)!!
        rows.onBindViewHolder(row, 0)
        // The flag is awaited by polling, since it may be set only after the looper runs.
        Start.waitFor("the flag") { flag.drawable != null }
        rows.onBindViewHolder(row, 1)
        assertEquals(null, flag.drawable)
        // The template list shows entries before any text is typed.
        val templates = autocomplete(AutoCompleteType.PACKINGTEMPLATE)
        assertTrue(showsText(templates, "Business trip"))
        assertEquals("Beach holiday", pick(templates, "beach", "Beach holiday").getStringExtra("title"))

        val cancelled = autocomplete(AutoCompleteType.AIRLINE)
        // Back without a pick must finish with RESULT_CANCELED.
        cancelled.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }

    @Test
    fun cityPickerFindsCitiesByTextAndReturnsTheTappedOne() {
        val picker = Robolectric.buildActivity(CityPickerActivity::class.java).setup().get()
        picker.findViewById<android.widget.EditText>(R.id.search_text)!!.setText("lond")
        // waitForText matches part of a text, while tap needs a view whose whole text is "London".
        waitForText(picker, "London, United Kingdom")
        val city = pick(picker, "lond", "London")
        assertEquals("GB", city.getStringExtra("countrycode"))
        // Once results are shown, the search spinner is GONE, not just invisible.
        assertEquals(android.view.View.GONE, picker.findViewById<android.view.View>(R.id.search_progress)!!.visibility)
    }
}
