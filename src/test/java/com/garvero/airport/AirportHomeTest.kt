/*
 * Robolectric tests of the main activity's home screen: reuse of saved airport data, offline
 * handling and retry, the temperature unit toggle, the upgrade prompt, the ad-removal purchase and
 * interstitial ads. Each test seeds shared preferences, starts MainActivity and checks the title,
 * visible text or ad state. After each test, Billing.paid is reset and the device is set back
 * online, so no test starts with another's billing or network state.
 */
package com.garvero.airport

import android.app.Activity
import android.content.Intent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.Billing
import stubs.Start
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AirportHomeTest {

    @After
    fun unpaid() {
        Billing.paid = false
        setOnline(true)
    }

    /**
     * StubServer.instance is evaluated before MainActivity is built and set up; its value is not
     * used.
     */
    private fun startMain(): MainActivity = StubServer.instance.let { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @Test
    fun savedDataUnder30MinutesOldIsShownWithoutFetching() {
        Start.launchApp()
        // The home written by launchApp is overwritten with marked values, so the second activity
        // must show these saved values.
        prefs().edit().putString("airport_title", "Saved Title").putString("airport_passengers", "7,000,000 (+5%)").commit()
        val main = startMain()
        Start.waitForHome(main)
        assertEquals("Saved Title", main.title)
        assertTrue(showsText(main, "Passengers: 7,000,000 (+5%)"))
    }

    @Test
    fun offlineWithOlderSavedDataShowsIt() {
        Start.launchApp()
        // An airport_lastupd of 0 makes the saved data as old as it can be; offline, the home is
        // still expected to show it.
        prefs().edit().putLong("airport_lastupd", 0L).putString("airport_title", "Old Title").commit()
        setOnline(false)
        val main = startMain()
        Start.waitForHome(main)
        assertEquals("Old Title", main.title)
        assertTrue(showsText(main, "GCFV"))
    }

    @Test
    fun offlineWithNothingSavedShowsTheNetworkErrorAndRetryLoads() {
        setOnline(false)
        val main = startMain()
        assertTrue(showsText(main, app.getString(R.string.network_unavailable)))
        setOnline(true)
        tap(main, "Retry")
        Start.waitForHome(main)
        assertTrue(showsText(main, "Puerto del Rosario"))
    }

    @Test
    fun tappingTheTemperatureTogglesCelsiusAndFahrenheit() {
        val main = Start.launchApp()
        // The expected pairs are not conversions of each other's rounded numbers: 21 °C would give
        // 69.8 °F.
        tap(main, "21 °C")
        assertTrue(showsText(main, "71 °F"))
        assertTrue(showsText(main, "76 °"))
        tap(main, "71 °F")
        assertTrue(showsText(main, "21 °C"))
        assertTrue(showsText(main, "25 °"))
    }

    @Test
    fun upgradePromptShowsOnceAfterMoreThanThreeLoadsAndNoClosesIt() {
        // Starting from a stored count of 3, the prompt is expected on the second launch; after No
        // hides it, a third launch must not ask again.
        prefs().edit().putInt("airport_loaded_count", 3).commit()
        Start.launchApp()
        val main = Start.launchApp()
        tap(main, "No")
        assertEquals(View.GONE, main.findViewById<View>(R.id.please_upgrade_root)!!.visibility)
        assertFalse(showsText(Start.launchApp(), app.getString(R.string.upgrade_question)))
    }

    @Test
    fun upgradeYesBuysThroughBillingWhichAnswersUnpaid() {
        prefs().edit().putInt("airport_loaded_count", 4).commit()
        val main = Start.launchApp()
        // Answering Yes while Billing reports unpaid must leave ads on, both on the activity and
        // in show_ads.
        tap(main, "Yes")
        assertTrue(main.ads)
        assertTrue(prefs().getBoolean("show_ads", true))

        Billing.paid = true
        // Once Billing answers paid, the purchase turns ads off on the activity and in the
        // preference.
        main.purchaseRemoveAds()
        assertFalse(main.ads)
        assertFalse(prefs().getBoolean("show_ads", true))

        // The purchase stays in force when the home saves the next airport.
        tap(main, "Search another airport")
        // Answers the airport picker with MAD, so the home loads and saves a new airport.
        answer(main, Activity.RESULT_OK, Intent().putExtra("iata", "MAD"))
        waitForText(main, "LEMD")
        assertFalse(prefs().getBoolean("show_ads", true))
        // A fresh launch after the purchase must not load an interstitial.
        assertEquals(0, Start.launchApp().interstitialAd.loadCount)
    }

    @Test
    fun interstitialLoadsOnTheHomeAndPlaysBeforeArrivalsWhileAdsAreOn() {
        val main = Start.launchApp()
        // With ads on, the home loads an interstitial, and opening Arrivals shows it once.
        assertTrue(main.interstitialAd.isLoaded)
        tap(main, "Arrivals")
        assertEquals(1, main.interstitialAd.shownCount)

        // With show_ads false, a new launch neither loads nor shows an interstitial, even when
        // Departures is opened.
        prefs().edit().putBoolean("show_ads", false).commit()
        val noAds = Start.launchApp()
        tap(noAds, "Departures")
        assertEquals(0, noAds.interstitialAd.loadCount)
        assertEquals(0, noAds.interstitialAd.shownCount)
    }
}
