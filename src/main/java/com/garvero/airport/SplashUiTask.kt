package com.garvero.airport

import android.content.Intent
import android.view.View

/**
 * Runs on the UI thread with the published version: a newer one shows the update button,
 * otherwise MainActivity opens and Splash finishes.
 */
internal class SplashUiTask(
    private val splash: Splash,
    private val versionNumber: Float,
    private val intent: Intent
) : Function1<Splash, Unit> {
    override fun invoke(it: Splash) {
        if (versionNumber > BuildConfig.VERSION_NAME.toFloat()) {
            splash.binding.newVersionUpdateButton.visibility = View.VISIBLE
            splash.binding.progress.visibility = View.INVISIBLE
        } else {
            splash.startActivity(intent)
            splash.finish()
        }
    }
}
