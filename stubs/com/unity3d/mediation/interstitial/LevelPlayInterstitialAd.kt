// Stand-in for the LevelPlay ad SDK, not the SDK itself: it reaches no ad network. A blank unit id
// fails to load, any other loads; a shown ad is used up and closes at once.
package com.unity3d.mediation.interstitial

import android.app.Activity
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

class LevelPlayInterstitialAd(val adUnitId: String) {
    var isAdReady = false
        private set
    private var listener: LevelPlayInterstitialAdListener? = null

    fun setListener(listener: LevelPlayInterstitialAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        LevelPlay.post {
            if (adUnitId.isBlank()) {
                listener?.onAdLoadFailed(LevelPlayAdError(adUnitId, 2, "unit id is blank"))
            } else {
                isAdReady = true
                listener?.onAdLoaded(LevelPlayAdInfo())
            }
        }
    }

    fun showAd(activity: Activity) {
        if (!isAdReady || activity.isFinishing) {
            LevelPlay.post {
                listener?.onAdDisplayFailed(LevelPlayAdError(adUnitId, 3, "ad cannot be shown"), LevelPlayAdInfo())
            }
        } else {
            isAdReady = false
            // The real SDK sends onAdClosed only when the user dismisses the full-screen ad. Here
            // it follows onAdDisplayed in the same posted task.
            LevelPlay.post {
                listener?.onAdDisplayed(LevelPlayAdInfo())
                listener?.onAdClosed(LevelPlayAdInfo())
            }
        }
    }
}

interface LevelPlayInterstitialAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {}
    fun onAdClicked(adInfo: LevelPlayAdInfo) {}
    fun onAdClosed(adInfo: LevelPlayAdInfo) {}
}
