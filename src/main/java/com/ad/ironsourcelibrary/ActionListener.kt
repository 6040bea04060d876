/*
 * Callback that ISAdManager.showIsAd runs once the interstitial step is over.
 */
package com.ad.ironsourcelibrary

interface ActionListener {
    fun onAction()
}
