package com.garvero.airport.activities

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/** The spot of extras lat and long on a map page, titled with extra title (no maps SDK is served). */
class MapsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lat = intent.getStringExtra("lat")
        val long = intent.getStringExtra("long")
        title = intent.getStringExtra("title")
        val map = WebView(this)
        map.settings.javaScriptEnabled = true
        map.loadUrl("https://www.openstreetmap.org/?mlat=$lat&mlon=$long#map=14/$lat/$long")
        setContentView(map)
    }
}
