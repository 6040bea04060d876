/*
 * Callbacks that ISAdManager routes LevelPlay interstitial load and display events to, one per
 * event.
 */
package com.ad.ironsourcelibrary

import com.unity3d.mediation.LevelPlayAdError

interface IronListener {
    fun onLoaded()
    fun onLoadFail(error: LevelPlayAdError)
    fun onClose()
    fun onShowFail()
    fun onShowSuccess()
}
