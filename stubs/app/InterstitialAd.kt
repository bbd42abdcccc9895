// Stand-in for the interstitial ad SDK, which can't be had here: no ad server and no network;
// it keeps only the load-then-show cycle, counting what it loaded and played.
package stubs

import android.content.Context

class InterstitialAd(val context: Context) {
    var isLoaded = false
        private set
    var loadCount = 0
        private set
    var shownCount = 0
        private set

    fun load() {
        isLoaded = true
        loadCount++
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        shownCount++
    }
}
