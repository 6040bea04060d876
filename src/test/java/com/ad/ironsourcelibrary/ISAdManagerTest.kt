/*
 * Robolectric tests that run ISAdManager against the LevelPlay stubs and check its init, loading,
 * picking, welcome and interstitial flows. The stubs post every callback to the main looper, so a
 * test must idle that looper after each call before checking results. The list of units, the three
 * fail flags and LAST_AD_SHOW are held on ISAdManager and outlive a single test, so reset puts
 * them back before each one. Units become ready only after init has succeeded and been idled.
 */
package com.ad.ironsourcelibrary

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The tests need posted work to wait in the queue until idle runs it, as it does under
 * Robolectric's paused looper.
 */
@RunWith(RobolectricTestRunner::class)
class ISAdManagerTest {
    private lateinit var activity: Activity
    /**
     * Holds init outcomes in order, as "success" or "fail " plus the error message. JUnit makes a
     * new instance for each test, so it starts empty.
     */
    private val inits = mutableListOf<String>()

    @Before
    fun reset() {
        ISAdManager.list.clear()
        ISAdManager.place1LoadFail = false
        ISAdManager.place2LoadFail = false
        ISAdManager.place3LoadFail = false
        ISAdManager.LAST_AD_SHOW = 0L
        // setup() brings the activity to resumed, so isFinishing stays false until finish() is
        // called in the last test.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Moves the fake clock on by millis and runs every task due by then. With 0 it runs only tasks
     * already due, such as the stub callbacks.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun init(appKey: String = "app-key", id3: String = "unit-3", showDebugUI: Boolean = false) {
        ISAdManager.init("test", RuntimeEnvironment.getApplication(), appKey, "unit-1", "unit-2", id3, showDebugUI,
            { inits.add("success") }, { inits.add("fail " + it.errorMessage) })
        // One idle is enough: the load callbacks that the init success posts are due at the same
        // moment, so they run in the same pass.
        idle()
    }

    private fun readyCount() = ISAdManager.list.count { it.isAdReady }

    @Test
    fun initLoadsTheThreeUnitsOnlyWhenItSucceeds() {
        // The stub fails init on a blank key. An empty list afterwards shows that nothing is
        // loaded unless init succeeds.
        init(appKey = "")
        assertEquals(listOf("fail app key is blank"), inits)
        assertTrue(ISAdManager.list.isEmpty())

        init()
        assertEquals("success", inits.last())
        assertEquals(3, readyCount())
    }

    @Test
    fun initWithDebugUiOpensTheTestSuiteAndLoadsNothing() {
        init(showDebugUI = true)
        assertEquals("success", inits.last())
        // The stub logs this only if "is_test_suite" was set to "enable" before init, so the check
        // also proves ISAdManager set that metadata.
        assertEquals("test suite opened", ShadowLog.getLogsForTag("LevelPlayStandIn").last().msg)
        assertTrue(ISAdManager.list.isEmpty())
    }

    @Test
    fun loadAllAdMakesUnitsOnceReloadsUsedOnesAndFlagsOnlyTheFailedOne() {
        // A blank third id makes only that unit's stub load fail. This gives flags false, false,
        // true and two ready units.
        init(id3 = "")
        assertEquals(listOf(false, false, true),
            listOf(ISAdManager.place1LoadFail, ISAdManager.place2LoadFail, ISAdManager.place3LoadFail))
        assertEquals(2, readyCount())

        val units = ISAdManager.list.toSet()
        ISAdManager.showIsAd(activity, object : ActionListener { override fun onAction() {} })
        idle()
        // Showing uses up one ready unit, so the count drops from 2 to 1.
        assertEquals(1, readyCount())
        ISAdManager.loadAllAd()
        idle()
        // An equal set means loadAllAd reloaded the existing unit objects rather than making new
        // ones.
        assertEquals(units, ISAdManager.list.toSet())
        assertEquals(2, readyCount())
    }

    @Test
    fun getReadyAdGivesARandomReadyUnitOrNull() {
        assertNull(ISAdManager.getReadyAd())
        init()
        val ad = ISAdManager.getReadyAd()
        assertNotNull(ad)
        assertTrue(ad!!.isAdReady)
        // Fifty draws from three ready units miss one of them with odds of about 3·(2/3)^50, about
        // five in a billion. Seeing all three shows the pick is random.
        assertEquals(3, (1..50).map { ISAdManager.getReadyAd() }.toSet().size)
    }

    private fun startWelcomeTimer(ticks: MutableList<Long>, goMain: MutableList<Int>) =
        ISAdManager.showWelcomeAd(activity, 1000, { ticks.add(it) }, { goMain.add(1) }).start()

    @Test
    fun showWelcomeAdShowsOneAdAndGoesMainAfterItsClose() {
        init()
        val ticks = mutableListOf<Long>()
        val goMain = mutableListOf<Int>()
        startWelcomeTimer(ticks, goMain)
        idle()
        // The stub closes the ad in the same task that displays it, so goMain has already run
        // after a single idle.
        assertEquals(1, goMain.size)
        assertTrue(ISAdManager.LAST_AD_SHOW > 0)
        idle(1500)
        assertTrue(ticks.size > 5)
        // The timer goes on ticking after the ad, but goMain is not called a second time.
        assertEquals(1, goMain.size)
        assertEquals(2, readyCount())
    }

    @Test
    fun showWelcomeAdWithoutAdGoesMainOnceAtTheFinish() {
        val ticks = mutableListOf<Long>()
        val goMain = mutableListOf<Int>()
        startWelcomeTimer(ticks, goMain)
        idle(900)
        assertTrue(ticks.size > 5)
        // Without an ad, goMain waits for the 1000 ms timer to finish: it has not run at 900 ms
        // but has by 1500 ms.
        assertTrue(goMain.isEmpty())
        idle(600)
        assertEquals(1, goMain.size)
    }

    private class Welcome : WelcomeListener {
        val times = mutableListOf<Int>()
        var goMain = 0
        override fun onTime(progressInt: Int) { times.add(progressInt) }
        override fun goMain() { goMain++ }
    }

    private fun postWelcome(listener: Welcome) {
        val handler = Handler(Looper.getMainLooper())
        // A single post is enough. The many onTime calls show that the runnable posts itself again
        // on the handler it is given.
        handler.post(ISAdManager.showWelComeAd(activity, handler, 1000, listener))
    }

    @Test
    fun showWelComeAdShowsAnAdThenGoesMainAndStops() {
        init()
        // Flags left by earlier failed loads; the reload clears them.
        ISAdManager.place1LoadFail = true
        ISAdManager.place2LoadFail = true
        ISAdManager.place3LoadFail = true
        // There is no idle before postWelcome, so the load callbacks and the welcome runnable sit
        // in the same queue.
        ISAdManager.loadAllAd()
        val welcome = Welcome()
        postWelcome(welcome)
        idle(2000)
        // The runnable reports 10 and 20, then shows an ad and calls goMain. No later values are
        // recorded, so it stops once goMain has run.
        assertEquals(listOf(10, 20), welcome.times)
        assertEquals(1, welcome.goMain)
        assertEquals(2, readyCount())
    }

    @Test
    fun showWelComeAdGoesMainAtOnceWhenAllThreeLoadsFailed() {
        // Blank ids make all three stub loads fail, which sets all three fail flags.
        ISAdManager.place1Id = ""
        ISAdManager.place2Id = ""
        ISAdManager.place3Id = ""
        ISAdManager.loadAllAd()
        idle()
        val welcome = Welcome()
        postWelcome(welcome)
        idle(2000)
        // With every load failed, the first tick is followed at once by goMain instead of waiting
        // for the time to run out.
        assertEquals(listOf(10), welcome.times)
        assertEquals(1, welcome.goMain)
    }

    @Test
    fun showWelComeAdWithoutAdGoesMainWhenTimeRunsOut() {
        val welcome = Welcome()
        postWelcome(welcome)
        idle(800)
        assertEquals(0, welcome.goMain)
        idle(1200)
        // Without an ad, progress goes up in steps of 10 up to 90 before goMain runs once.
        assertEquals((10..90 step 10).toList(), welcome.times)
        assertEquals(1, welcome.goMain)
    }

    @Test
    fun showIsAdCallsOnActionWithoutAdAfterCloseAndAfterAFailedDisplay() {
        var actions = 0
        val listener = object : ActionListener { override fun onAction() { actions++ } }
        ISAdManager.showIsAd(activity, listener)
        // With nothing ready, onAction runs at once, without any idle.
        assertEquals(1, actions)

        init()
        ISAdManager.showIsAd(activity, listener)
        // With an ad ready, onAction waits for the close callback, which only runs when the test
        // idles.
        assertEquals(1, actions)
        idle()
        assertEquals(2, actions)
        assertTrue(ISAdManager.LAST_AD_SHOW > 0)

        ISAdManager.LAST_AD_SHOW = 0L
        // A finishing activity sends the stub's showAd down the display-failed path.
        activity.finish()
        ISAdManager.showIsAd(activity, listener)
        idle()
        assertEquals(3, actions)
        // LAST_AD_SHOW stays 0, so it is set only when an ad is actually displayed. The count
        // stays at 2 because a failed display leaves the unit ready.
        assertEquals(0L, ISAdManager.LAST_AD_SHOW)
        assertEquals(2, readyCount())
    }
}
