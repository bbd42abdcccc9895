/*
 * Shows a splash screen with fixed airport labels and, when the device is online, reads the latest
 * published version number on a background thread. It then passes that number, with an Intent for
 * MainActivity, to SplashUiTask on the UI thread. When offline, it shows an alert, hides the
 * progress indicator and does no version check. The update button opens this app's page in the
 * store selected by Constants.STORE_TYPE.
 */
package com.garvero.airport

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.garvero.airport.common.Constants
import com.garvero.airport.common.isConnected
import com.garvero.airport.common.logd
import com.garvero.airport.common.showSimpleAlert
import com.garvero.airport.databinding.ActivitySplashBinding
import java.net.URL
import unnamed.doAsync
import unnamed.uiThread

class Splash : AppCompatActivity() {

    lateinit var binding: ActivitySplashBinding


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.textView1.text = "FUE"
        binding.txtCity.text = "Fuerteventura Airport"
        // The Intent is only built here. It is passed to SplashUiTask and is not started in this
        // file.
        val intent = Intent(this, MainActivity::class.java )
        binding.newVersionUpdateButton.setOnClickListener { openStore() }
        if( isConnected(this) ){
            doAsync {
                // A version that can't be fetched or read counts as none newer, so the app still opens.
                var versionNumber = 0F
                try {
                    // Fetch the latest published version number. toFloat throws
                    // NumberFormatException unless the body parses as a number, e.g. "2.1".
                    versionNumber = URL("http://updates.example/rpc/appv.txt").readText().toFloat()
                } catch (e: Exception) {
                    logd("Splash: version check failed: $e")
                }
                // SplashUiTask runs on the UI thread with this activity, the version (0 if the
                // fetch or parse failed) and the MainActivity Intent.
                uiThread( SplashUiTask(this@Splash, versionNumber, intent))
            }
        } else {
            showSimpleAlert(this, resources.getString(R.string.network_unavailable), resources.getString( R.string.app_name ))
            // The progress indicator is hidden because no background work was started to end it.
            binding.progress.visibility = View.INVISIBLE
        }

    }

    /**
     * Each store first tries its app scheme. If startActivity throws, for example when no
     * installed app handles that scheme, it falls back to the store's web page. Any other
     * STORE_TYPE value does nothing.
     */
    private fun openStore() {
        if( Constants.STORE_TYPE == "google"){
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)))
            } catch (e: Exception){
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID)))
            }
        } else if( Constants.STORE_TYPE == "samsung"){
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + BuildConfig.APPLICATION_ID)))
            } catch (e: Exception){
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://galaxystore.samsung.com/detail/" + BuildConfig.APPLICATION_ID)))
            }
        }
    }


}
