/*
 * Splash-screen callbacks for showWelComeAd: a progress percent on each run, then goMain to leave.
 */
package com.ad.ironsourcelibrary

interface WelcomeListener {
    fun onTime(progressInt: Int)
    fun goMain()
}
