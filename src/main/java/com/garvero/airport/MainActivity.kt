/*
 * Hosts the app's screens. onCreate inflates ActivityMainBinding, stores the screen width in dp in
 * Constants.dpWidth, reads the ads flag from shared preferences and, on a first start only, puts
 * AirportHome into main_content. loadInterstitialAd and playInterstitialAd do nothing while ads is
 * false. purchaseRemoveAds is the only code here that clears the flag; it does so after a paid
 * purchase.
 */
package com.garvero.airport

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.garvero.airport.airport.AirportHome
import com.garvero.airport.common.Constants
import com.garvero.airport.databinding.ActivityMainBinding
import stubs.Billing
import stubs.InterstitialAd

class MainActivity : AppCompatActivity(), AirportHome.AirportHomeListener {

    lateinit var binding: ActivityMainBinding
    lateinit var interstitialAd: InterstitialAd
    /** False once ads were bought away. */
    var ads = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Pixels divided by density gives dp: for example, 1080 px at density 3.0 stores 360,
        // which equals the default in Constants.
        Constants.dpWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        // A missing key counts as true, so ads show until a purchase has written false.
        ads = prefs().getBoolean("show_ads", true)
        interstitialAd = InterstitialAd(this)
        // After a recreation the fragment manager restores the AirportHome it already holds, so
        // replacing it again would build a second, fresh instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.main_content, AirportHome.newInstance()).commit()
        }
    }

    /**
     * TopDestinations opens this same file to load the saved airport, so the name must stay
     * identical in both places.
     */
    private fun prefs() = getSharedPreferences("com.garvero.airport.prefsfile", Context.MODE_PRIVATE)

    fun loadInterstitialAd() {
        if (ads) interstitialAd.load()
    }

    fun playInterstitialAd() {
        if (ads && interstitialAd.isLoaded) {
            interstitialAd.show()
            // The next ad starts loading right after one is shown, so a later playInterstitialAd
            // call can find isLoaded true.
            interstitialAd.load()
        }
    }

    /** A completed purchase turns the ads off, now and for later starts, also in the airport the home saves. */
    fun purchaseRemoveAds() {
        Billing.purchase("remove_ads") { paid ->
            if (paid) {
                ads = false
                prefs().edit().putBoolean("show_ads", false).apply()
                // Only AirportHome fragments attached to this activity's fragment manager at that
                // moment are updated.
                supportFragmentManager.fragments.filterIsInstance<AirportHome>().forEach { it.airport.showIAds = false }
            }
        }
    }
}
