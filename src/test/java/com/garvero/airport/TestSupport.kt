/*
 * Shared helpers for the Robolectric tests: the app context and its preferences, network on or
 * off, finding and tapping views by their shown text, answering activities launched for a result,
 * and sending plain-http requests to a fixed-answer server. Every wait goes through Start.waitFor.
 * It idles the main looper in 10 ms steps for up to 400 rounds, then fails with the name of what
 * it waited for.
 */
package com.garvero.airport

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.Start

/**
 * A getter, so each test reads its own application.
 */
val app: Context get() = RuntimeEnvironment.getApplication()

fun prefs() = app.getSharedPreferences("com.garvero.airport.prefsfile", Context.MODE_PRIVATE)

@Suppress("DEPRECATION")
fun setOnline(online: Boolean) {
    // A connected Wi-Fi network; offline sets no active network at all.
    val network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(if (online) network else null)
}

/**
 * Depth-first search from the decor view for the first shown TextView whose whole text equals
 * text, or null.
 */
fun findText(activity: Activity, text: String): View? {
    fun find(view: View): View? {
        if (view is TextView && view.isShown && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
        return null
    }
    return find(activity.window.decorView)
}

/** Taps the view showing text, through its nearest ancestor that takes taps. */
fun tap(activity: Activity, text: String) {
    Start.waitFor("\"$text\" on screen") { findText(activity, text) != null }
    var view: View = findText(activity, text)!!
    // Climbs parents to the first one that takes clicks, such as a tile holding the label; if none
    // does, the cast of the window's root parent throws.
    while (!view.hasOnClickListeners()) view = view.parent as View
    view.performClick()
    // An already true condition still idles the looper once, so work posted by the click runs
    // before the caller goes on.
    Start.waitFor("the tap to run") { true }
}

/**
 * Unlike findText, this matches part of any shown text.
 */
fun showsText(activity: Activity, text: String) = Start.texts(activity).any { it.contains(text) }

fun waitForText(activity: Activity, text: String) = Start.waitFor("\"$text\" on screen") { showsText(activity, text) }

/** The intent that activity launched for a result, answered with data as the picked activity would. */
fun answer(activity: FragmentActivity, resultCode: Int, data: Intent?): Intent {
    var launched: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
    // Polled, since the launch may be posted; reading it takes it off the shadow's queue.
    Start.waitFor("an activity launched for a result") { launched = shadowOf(activity).nextStartedActivityForResult; launched != null }
    shadowOf(activity).receiveResult(launched!!.intent, resultCode, data)
    Start.waitFor("the result to arrive") { true }
    return launched!!.intent
}

/** Runs body with plain-http requests going to a server that answers every request with body. */
fun withServerAnswering(answer: String, body: () -> Unit) {
    // Port 0 lets the system pick a free port.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Every path gets status 200 with the same text body.
    server.createContext("/") { it.sendResponseHeaders(200, answer.toByteArray().size.toLong()); it.responseBody.write(answer.toByteArray()); it.close() }
    server.start()
    val port = System.getProperty("http.proxyPort")
    // Only the port changes; the proxy host stays as the stub server set it, so that server must
    // have started.
    System.setProperty("http.proxyPort", server.address.port.toString())
    try {
        body()
    } finally {
        // Restored in finally, so a failing body leaves the stub server in use for later tests.
        System.setProperty("http.proxyPort", port)
        server.stop(0)
    }
}
