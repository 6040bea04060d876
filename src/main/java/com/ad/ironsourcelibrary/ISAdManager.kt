/*
 * Wraps the LevelPlay interstitial SDK as a singleton. init stores three ad unit ids and starts
 * the SDK. Its success callback loads one interstitial per unit, unless the test suite was
 * requested. loadAllAd and getReadyAd share the list of ads and the three load-failure flags, and
 * the splash helpers read those flags while polling. showAD is the common display step: it picks a
 * random ready ad and reports the outcome as a type_ code, which showIsAd, showWelcomeAd and
 * showWelComeAd map onto their callers' callbacks.
 */
package com.ad.ironsourcelibrary

import android.app.Activity
import android.app.Application
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import java.util.Collections

object ISAdManager {
    /**
     * Outcome codes passed to showAD's callback: type_has_cache and type_no_cache are reported at
     * once, and the show codes arrive later from the ad's listener.
     */
    const val type_no_cache = 0
    const val type_has_cache = 1
    const val type_show_success = 2
    const val type_show_close = 3
    const val type_show_fail = 4

    var place1Id: String = ""
    var place2Id: String = ""
    var place3Id: String = ""


    /**
     * Set by the load-failure callback and cleared each time loadAllAd starts the loads.
     */
    var place1LoadFail = false

    var place2LoadFail = false

    var place3LoadFail = false

    /**
     * Holds one ad per place id, added once by loadAllAd in the order 1, 2, 3; getReadyAd shuffles
     * it in place, so the order does not stay fixed.
     */
    public val list: MutableList<LevelPlayInterstitialAd> = mutableListOf()

    /**
     * Wall-clock millis of the last display reported through showAD; it stays 0 until an ad has
     * been displayed.
     */
    public var LAST_AD_SHOW  = 0L

    /**
     * Set by init and read in the init success callback to launch the test suite.
     */
    public var mContext: Application? = null


    public var mTAG = "-----------IronSource-----------"

    fun init(
        tag: String,
        context: Application,
        appKey: String,
        id1: String,
        id2: String,
        id3: String,
        showDebugUI: Boolean,
        onInitSuccess: (LevelPlayConfiguration) -> Unit,
        onInitFail: (LevelPlayInitError) -> Unit,
    ) {
        // The tag and ids are stored before the SDK starts, because loadAllAd builds its ads from
        // the ids inside the success callback.
        mTAG = tag
        mContext = context
        place1Id = id1
        place2Id = id2
        place3Id = id3
        if (showDebugUI) {
            // With showDebugUI, the test-suite metadata is set before LevelPlay.init, and the
            // success path opens the test suite instead of loading ads.
            LevelPlay.setMetaData("is_test_suite", "enable")
        }

        val initRequest = LevelPlayInitRequest.Builder(appKey).build()
        LevelPlay.init(context, initRequest, object : LevelPlayInitListener {
            override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                Log.d(mTAG, "-onInitSuccess---")
                onInitSuccess(configuration)
                if (showDebugUI) {
                    mContext?.let { LevelPlay.launchTestSuite(it) }
                } else {
                    loadAllAd()
                }

            }

            // Init failure only reaches the caller; nothing is loaded here, so showAD reports
            // type_no_cache until ads are loaded.
            override fun onInitFailed(error: LevelPlayInitError) {
                onInitFail(error)
            }
        })
    }


    @JvmStatic
    public fun loadAllAd() {
        // The flags are reset first so that a failure from an earlier round does not count now;
        // showWelComeAd treats all three being set as nothing left to wait for.
        place1LoadFail = false
        place2LoadFail = false
        place3LoadFail = false
        // The list is built only while it is empty, so ids changed after the first call are not
        // picked up.
        if (list.size <= 0) {
            list.add(LevelPlayInterstitialAd(place1Id))
            list.add(LevelPlayInterstitialAd(place2Id))
            list.add(LevelPlayInterstitialAd(place3Id))
        }

        list.forEach {
            // Ready ads are skipped; every other ad gets a listener that only records load
            // failures, and then starts loading.
            if (!it.isAdReady) {
                setCallBack(it, object : IronListener {
                    override fun onLoaded() {

                    }

                    override fun onLoadFail(error: LevelPlayAdError) {
                        Log.d(
                            mTAG,
                            "-loadFail------adUnitId------" +
                                    it.adUnitId + " errorCode= " + error.errorCode + "  errorMessage=" + error.errorMessage
                        )
                        // Matched by id rather than by list position because getReadyAd shuffles
                        // the list; places that share an id are flagged together.
                        if (it.adUnitId == place1Id) {
                            place1LoadFail = true
                        }
                        if (it.adUnitId == place2Id) {
                            place2LoadFail = true
                        }
                        if (it.adUnitId == place3Id) {
                            place3LoadFail = true
                        }
                    }

                    override fun onClose() {
                    }

                    override fun onShowFail() {
                    }

                    override fun onShowSuccess() {
                    }

                })
                it.loadAd()
            }
        }
    }

    @JvmStatic
    public fun getReadyAd(): LevelPlayInterstitialAd? {
        // Shuffling in place makes the pick random among ready ads: with units 1 and 3 ready,
        // either may be returned. The result is null when none is ready.
        Collections.shuffle(list)
        list.forEach {
            if (it.isAdReady) {
                Log.d(mTAG, "-cache------------")
                return it
            }
        }
        return null
    }


    // 广告展示后不再调用 showAD，关闭或展示失败时进入主页
    @JvmStatic
    public fun showWelcomeAd(
        activity: Activity,
        totalTim: Long,
        countAction: (count: Long) -> (Unit),
        goMain: () -> (Unit)
    ): CountDownTimer {

        // Becomes true once showAD finds a ready ad, so later ticks and onFinish stop trying; the
        // timer itself keeps ticking and calling countAction.
        var alreadyShow = false
        lateinit var timer: CountDownTimer
        // Ticks every 100 ms over totalTim; the caller must call start() on the returned timer.
        timer = object : CountDownTimer(totalTim, 100) {
            override fun onTick(millisUntilFinished: Long) {
                countAction(millisUntilFinished)
                Log.d(mTAG, "onTick " + Thread.currentThread().name + "  timer=$timer")
                // Each tick retries showAD while no ad is ready; type_no_cache is ignored here, so
                // waiting goes on until onFinish.
                if (!alreadyShow) {
                    showAD(activity) {
                        if (it == type_has_cache) {
                            alreadyShow = true
                        }
                        when (it) {
                            type_show_close, type_show_fail -> {
                                Log.d(mTAG, "goMain 111 " + Thread.currentThread().name + "   ")
                                goMain()
                            }
                        }
                    }
                }

            }

            override fun onFinish() {
                Log.d(mTAG, "onFinish()  " + Thread.currentThread().name + "   ")
                // If no ad was shown, one last attempt is made, and type_no_cache now leads to
                // goMain; if an ad was shown, goMain comes only from its close or show-failure
                // callback.
                if (!alreadyShow) {
                    showAD(activity) {
                        when (it) {
                            type_no_cache, type_show_close, type_show_fail -> {
                                Log.d(mTAG, "goMain 222 " + Thread.currentThread().name + "   ")
                                goMain()
                            }
                        }
                    }
                }
            }
        }
        return timer
    }


    // 显示广告后继续进行循环
    @JvmStatic
    public fun showWelComeAd(
        activity: Activity,
        handler: Handler,
        totalTime: Long,
        listener: WelcomeListener
    ): Runnable {
        // State captured by the runnable; the caller must post it once to the handler, and it
        // reposts itself every 100 ms while isContinue holds.
        var currentTime = totalTime
        val step = 100L

        // 广告展示后不再调用 showAD
        var alreadyShow = false
        var isContinue = true
        val myRunnable: Runnable = object : Runnable {
            // Time is decremented before the check, so the first run already counts 100 ms; a
            // totalTime of 0 goes straight to the final branch and never reaches the division
            // below.
            override fun run() {
                // 计算倒计时进度

                currentTime -= step
                // 检查倒计时是否完成
                if (currentTime <= 0) {
                    // 倒计时完成
                    if (!alreadyShow) {
                        // In the final branch nothing is reposted; showAD is tried once more only
                        // if no ad was shown, and type_no_cache now sends the caller to goMain.
                        showAD(activity) {
                            when (it) {
                                type_no_cache, type_show_close, type_show_fail -> {
                                    Log.d(
                                        mTAG,
                                        "goMain 222 " + Thread.currentThread().name + "   "
                                    )
                                    listener.goMain()
                                }
                            }
                        }
                    }
                } else {
                    // 在这里更新进度条
                    val progressInt = (100 - currentTime * 100 / totalTime).toInt()
                    // Progress is the elapsed share from 0 to 100, using Long division: with
                    // totalTime 3000, the first run leaves 2900, and 100 - 290000 / 3000 = 100 -
                    // 96 = 4.
                    listener.onTime(progressInt)
                    if (!alreadyShow) {
                        // When every place has failed to load, the loop is stopped and goMain is
                        // called without waiting for the timeout.
                        if (place1LoadFail && place2LoadFail && place3LoadFail) {
                            isContinue = false
                            listener.goMain()
                            Log.d(
                                mTAG,
                                "goMain 000 三个id都加载失败 " + Thread.currentThread().name + "   "
                            )
                        }
                        showAD(activity) {
                            // A ready ad stops further attempts but not the loop, so progress
                            // keeps updating; a close or show failure stops the loop and goes to
                            // main.
                            if (it == type_has_cache) {
                                alreadyShow = true
                            }
                            when (it) {
                                type_show_close, type_show_fail -> {
                                    Log.d(
                                        mTAG,
                                        "goMain 111 " + Thread.currentThread().name + "   "
                                    )
                                    isContinue = false
                                    listener.goMain()

                                }
                            }
                        }

                    }
                    // 继续循环
                    if (isContinue) {
                        // Rescheduling happens only in the not-yet-finished branch, so the loop
                        // ends once time runs out.
                        handler.postDelayed(this, step)
                    }
                }
            }
        }
        return myRunnable
    }


    /**
     * Adapts LevelPlay's interstitial listener to IronListener; clicks do nothing beyond the
     * default. loadAllAd and showAD each set their own IronListener on an ad this way before
     * loading or showing it.
     */
    private fun setCallBack(ad: LevelPlayInterstitialAd, listener: IronListener) {
        ad.setListener(object : LevelPlayInterstitialAdListener {
            override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
                listener.onLoaded()
            }

            override fun onAdLoadFailed(error: LevelPlayAdError) {
                listener.onLoadFail(error)
            }

            override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
                listener.onShowSuccess()
            }

            override fun onAdClosed(adInfo: LevelPlayAdInfo) {
                super.onAdClosed(adInfo)
                listener.onClose()
            }

            override fun onAdClicked(adInfo: LevelPlayAdInfo) {
                super.onAdClicked(adInfo)
            }

            override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
                super.onAdDisplayFailed(error, adInfo)
                listener.onShowFail()
            }
        })
    }

    @JvmStatic
    private fun showAD(
        activity: Activity,
        action: (type: Int) -> (Unit)
    ) {
        // type_has_cache is sent before showAd is called, so the splash helpers set alreadyShow
        // before any display callback arrives.
        val readyAd = getReadyAd()
        if (readyAd != null) {
            Log.d(mTAG, "readyAd  " + readyAd.adUnitId + "   ")
            action(type_has_cache)
            // This listener only logs load failures; close, show failure and display map to the
            // type_ codes, and a display also records LAST_AD_SHOW.
            setCallBack(readyAd, object : IronListener {
                override fun onLoaded() {

                }

                override fun onLoadFail(error: LevelPlayAdError) {
                    Log.d(
                        mTAG,
                        "-loadFail------adUnitId------" + error.adUnitId + " errorCode= " + error.errorCode + "  errorMessage=" + error.errorMessage
                    )
                }

                override fun onClose() {
                    action(type_show_close)
                }

                override fun onShowFail() {
                    action(type_show_fail)
                }

                override fun onShowSuccess() {
                    action(type_show_success)
                    LAST_AD_SHOW = System.currentTimeMillis()
                }

            })
            readyAd.showAd(activity)
        } else {
            // Having no ready ad is reported at once, and no load is started.
            action(type_no_cache)
        }
    }


    /**
     * Calls onAction when no ad is ready, or after the ad closes or fails to show; a successful
     * display alone does not trigger it.
     */
    @JvmStatic
    public fun showIsAd(
        activity: Activity,
        listener: ActionListener
    ) {
        showAD(activity) {
            when (it) {
                type_no_cache, type_show_close, type_show_fail -> {
                    listener.onAction()
                }
            }
        }
    }
}
