/*
 * Tests of the launch path, where the splash checks the published version and then hands over to
 * MainActivity, which fetches, shows and saves the airport. The stub server is one shared instance
 * per JVM, so withPublishedVersion changes its version for one body only and restores it in
 * finally, even when an assertion fails. Network state is set through the ConnectivityManager
 * shadow by setOnline, and failing answers come from withServerAnswering.
 */
package com.garvero.airport

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Start
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    private fun withPublishedVersion(version: String, body: () -> Unit) {
        val server = StubServer.instance
        val published = server.version
        server.version = version
        try { body() } finally { server.version = published }
    }

    @Test
    fun startShowsTheFetchedAirportAndSavesIt() {
        val main = Start.launchApp()
        for (text in listOf("Puerto del Rosario, Canary Islands, Spain", "FUE", "GCFV", "21 °C", "CLEAR", "Founded: 1969", "Top destinations"))
            assertTrue(text, showsText(main, text))
        for ((view, image) in listOf(R.id.airport_country_flag to R.mipmap.flag_es, R.id.airport_temp_icon to R.drawable.ic_wi_day_sunny))
            // createdFromResId tells which resource a drawable came from, so the flag and weather
            // icon are compared by resource id, not by pixels.
            assertEquals(image, shadowOf(main.findViewById<android.widget.ImageView>(view)!!.drawable).createdFromResId)
        // The first load saves the airport's code and counts one load in preferences.
        assertEquals("FUE", prefs().getString("airport_iata", ""))
        assertEquals(1, prefs().getInt("airport_loaded_count", 0))
    }

    @Test
    fun newerVersionShowsTheUpdateButtonAndOpensTheStoreOrItsWebPage() = withPublishedVersion("9.5") {
        val splash = Start.launchSplash() as Splash
        // With a newer version (9.5) the splash stops: the update button shows, the spinner hides
        // and no activity starts.
        Start.waitFor("the update button") { splash.binding.newVersionUpdateButton.visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, splash.binding.progress.visibility)
        assertEquals(null, shadowOf(splash).nextStartedActivity)

        // No app takes the store's scheme: the listing's web page opens.
        shadowOf(app as android.app.Application).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.frugalflyer.airport.fue"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, browser())
        splash.binding.newVersionUpdateButton.performClick()
        assertEquals(web.data, shadowOf(splash).nextStartedActivity.data)

        // Once the store's own scheme resolves too, the same button opens the market URI instead.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.frugalflyer.airport.fue")), browser())
        splash.binding.newVersionUpdateButton.performClick()
        assertEquals("market://details?id=com.frugalflyer.airport.fue", shadowOf(splash).nextStartedActivity.dataString)
    }

    /**
     * A resolver entry; registering it for an intent lets that intent start under checkActivities.
     */
    private fun browser() = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } }

    @Test
    fun anUnreadableVersionStillOpensTheHomeWhereAnUnreadableAirportShowsTheNetworkErrorAndRetryLoads() {
        // Started first so http.proxyPort holds the stub server's port for withServerAnswering to
        // save and restore.
        StubServer.instance
        lateinit var main: MainActivity
        withServerAnswering("Service Unavailable") {
            // Even with the version check answered by plain text, the splash moves on to
            // MainActivity.
            main = Start.follow(Start.launchSplash(), MainActivity::class.java)
            waitForText(main, app.getString(R.string.network_unavailable))
        }
        tap(main, "Retry")
        Start.waitForHome(main)
        assertTrue(showsText(main, "Puerto del Rosario"))
    }

    @Test
    fun offlineShowsTheNetworkAlertAndHidesTheSpinner() {
        // With no active network, the splash shows an alert, hides the spinner and starts nothing.
        setOnline(false)
        val splash = Start.launchSplash() as Splash
        assertEquals(View.INVISIBLE, splash.binding.progress.visibility)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(null, shadowOf(splash as Activity).nextStartedActivity)
    }
}
