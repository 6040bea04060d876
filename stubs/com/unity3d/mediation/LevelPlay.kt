// Stand-in for the LevelPlay ad SDK, not the SDK itself: it reaches no ad network. Callbacks are
// posted to the main Looper; a blank app key fails to initialise, any other succeeds.
package com.unity3d.mediation

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

object LevelPlay {
    private const val TAG = "LevelPlayStandIn"
    private val metaData = mutableMapOf<String, String>()
    private var testSuiteEnabled = false

    @JvmStatic
    fun setMetaData(key: String, value: String) {
        metaData[key] = value
    }

    @JvmStatic
    fun init(context: Context, request: LevelPlayInitRequest, listener: LevelPlayInitListener) {
        testSuiteEnabled = metaData["is_test_suite"] == "enable"
        post {
            if (request.appKey.isBlank()) {
                listener.onInitFailed(LevelPlayInitError(1, "app key is blank"))
            } else {
                listener.onInitSuccess(LevelPlayConfiguration())
            }
        }
    }

    @JvmStatic
    fun launchTestSuite(context: Context) {
        // This only writes a log line and ignores context. The real LevelPlay.launchTestSuite
        // opens the test suite screen.
        Log.d(TAG, if (testSuiteEnabled) "test suite opened" else "test suite not enabled")
    }

    internal fun post(callback: () -> Unit) {
        Handler(Looper.getMainLooper()).post(callback)
    }
}

class LevelPlayInitRequest private constructor(val appKey: String) {
    class Builder(private val appKey: String) {
        fun build() = LevelPlayInitRequest(appKey)
    }
}

interface LevelPlayInitListener {
    fun onInitSuccess(configuration: LevelPlayConfiguration)
    fun onInitFailed(error: LevelPlayInitError)
}

class LevelPlayConfiguration

class LevelPlayInitError(val errorCode: Int, val errorMessage: String)

class LevelPlayAdInfo

class LevelPlayAdError(val adUnitId: String, val errorCode: Int, val errorMessage: String)
