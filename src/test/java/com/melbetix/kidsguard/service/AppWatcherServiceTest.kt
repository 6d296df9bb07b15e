/*
 * Exercises AppWatcherService, connected as the system would connect it, by feeding it window
 * events and reading the effects: the timer preferences, the overlay, the HOME action, started
 * activities, toasts and notifications. It covers the quiz after the limit, which apps are timed,
 * the launcher stopping the timer, screen-off, daily totals and open limits, rest, curfew and
 * friction screens, and the uninstall check. It also covers clocks set back or forward, reboots,
 * unbinding and a grant sent from the server. Several tests write stored timer or clock state
 * before connecting, so the service starts from a chosen past.
 */
package com.melbetix.kidsguard.service

import android.app.NotificationManager
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import com.melbetix.kidsguard.StandIn
import com.melbetix.kidsguard.app
import com.melbetix.kidsguard.byText
import com.melbetix.kidsguard.connect
import com.melbetix.kidsguard.open
import com.melbetix.kidsguard.wentHome
import com.melbetix.kidsguard.data.LocalStore
import com.melbetix.kidsguard.data.MemberStore
import com.melbetix.kidsguard.data.TimeGuard
import com.melbetix.kidsguard.idle
import com.melbetix.kidsguard.texts
import com.melbetix.kidsguard.ui.GuardCheckActivity
import com.melbetix.kidsguard.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppWatcherServiceTest {
    /**
     * Two packages the service treats as guarded apps; the tests open them by these values only.
     */
    private val game = "com.ss.android.ugc.aweme"
    private val video = "tv.danmaku.bili"
    /**
     * The timer preferences the service writes; accumulated_ms, active_pkg and since_ts are read
     * or set directly here.
     */
    private val timer = app.getSharedPreferences("kidsguard_timer", 0)

    @Test fun guardedAppUsedPastTheLimitBringsUpTheQuiz() {
        // Ten minutes already counted; opening a guarded app then brings up the unlock quiz, and
        // the engine holds the timer while it shows.
        timer.edit().putLong("accumulated_ms", 10 * 60_000L).apply()
        val svc = connect()
        svc.open(game)
        idle(1_000)
        assertTrue(svc.overlay.root!!.texts().contains("答题解锁"))
        assertTrue(svc.engine.holdWhileShowing)
    }

    @Test fun nonGuardedAndWhitelistedAppsAreNotTimed() {
        val svc = connect()
        // An unguarded app leaves since_ts at 0, and so does a guarded app once whitelisted; video
        // then starts timing and becomes the active package.
        svc.open("com.android.calculator2")
        assertEquals(0L, timer.getLong("since_ts", 0L))
        LocalStore.setWhitelist(app, setOf(game))
        svc.open(game)
        assertEquals(0L, timer.getLong("since_ts", 0L))
        svc.open(video)
        assertEquals(video, svc.engine.activePackage())
        assertTrue(timer.getLong("since_ts", 0L) > 0L)
    }

    /** As if [pkg] had been in front and timed for [ms] (the wall clock does not move under the test). */
    private fun playedFor(pkg: String, ms: Long) =
        timer.edit().putString("active_pkg", pkg).putLong("since_ts", System.currentTimeMillis() - ms).apply()

    @Test fun theLauncherInFrontStopsTimingAndComingBackIsANewOpen() {
        // An open limit of 5 lets the second open through so it can be counted.
        LocalStore.setDailyOpenLimit(app, 5)
        val svc = connect()
        svc.open(video)
        // Bringing the launcher to the front stops timing, which clears since_ts.
        svc.open("com.android.launcher3"); idle(2_000)
        assertEquals(0L, timer.getLong("since_ts", 0L))
        svc.open(video)
        // Coming back to the same app counts as a second open today.
        assertEquals(2, svc.engine.todayOpenCount())
    }

    @Test fun screenOffKeepsThePlayBeforeIt() {
        // 110 s of play with the screen off at connect: timing stops and the 110 s is kept in the
        // session and in today's total.
        playedFor(game, 110_000L)
        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)
        val svc = connect()
        idle(1_000)
        assertEquals(0L, timer.getLong("since_ts", 0L))
        assertTrue(svc.engine.accumulatedMs() >= 110_000L)
        assertTrue(LocalStore.getTodayUsedMs(app) >= 110_000L)
    }

    @Test fun aSessionThatFillsTheDailyTotalGoesHomeWithoutAQuiz() {
        // 50 minutes used today plus a 10-minute session; the test expects that to fill the daily
        // total, so the service goes home with a toast and no overlay.
        LocalStore.addTodayUsedMs(app, 50 * 60_000L)
        playedFor(game, 10 * 60_000L)
        val svc = connect()
        idle(1_000)
        assertTrue(svc.wentHome())
        assertNull(svc.overlay.root)
        assertEquals("今天的总时长用完了，明天再来", ShadowToast.getTextOfLatestToast())
    }

    @Test fun restCurfewAndFrictionShowTheirScreens() {
        // A 5-minute rest; resetAndRestart then leads to the rest screen within a second.
        LocalStore.setRestMinutes(app, 5)
        val svc = connect()
        svc.open(game)
        svc.engine.resetAndRestart()
        idle(1_000)
        assertTrue(svc.overlay.root!!.texts().contains("休息一下"))
        // Dismissing and clearing the rest keeps the curfew check below from seeing it.
        svc.overlay.dismiss(); svc.engine.clearRest()

        // The curfew runs from this hour to the next, wrapping 23 to 0, so the current time is
        // always inside it.
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        LocalStore.setCurfewOn(app, true)
        LocalStore.setCurfewStartHour(app, h); LocalStore.setCurfewEndHour(app, (h + 1) % 24)
        svc.open(video)
        assertTrue(svc.overlay.root!!.texts().contains("到睡觉时间了"))
        svc.overlay.dismiss(); LocalStore.setCurfewOn(app, false)

        // A 5-second friction wait shows on a further app; leaving counts one avoided open and
        // goes home.
        LocalStore.setFrictionSeconds(app, 5)
        svc.open("com.tencent.tmgp.sgame")
        assertTrue(svc.overlay.root!!.texts().contains("还要等 5 秒"))
        svc.overlay.root!!.byText("不玩了，回桌面").performClick()
        assertEquals(1, svc.engine.todayAvoidedCount())
        assertTrue(svc.wentHome())
    }

    @Test fun openLimitAndDailyTotalSendTheAppHome() {
        // With a limit of 1, the first open is allowed and the second, of a different app, goes
        // home, so opens are counted across apps.
        LocalStore.setDailyOpenLimit(app, 1)
        val svc = connect()
        svc.open(game)
        assertTrue(!svc.wentHome())
        svc.open(video)
        assertTrue(svc.wentHome())

        // A second connection, with 60 more minutes used today, sends yet another app home;
        // wentHome reads that service's own actions.
        val other = connect()
        LocalStore.addTodayUsedMs(app, 60 * 60_000L)
        other.open("com.smile.gifmaker")
        assertTrue(other.wentHome())
    }

    @Test fun uninstallScreenOpensTheParentCheckUntilAWindowIsOpen() {
        // The installer's uninstall screen naming the app starts GuardCheckActivity with
        // R_UNINSTALL; once a window is open, the same screen starts nothing.
        LocalStore.setParentPwd(app, "2468")
        val svc = connect()
        svc.open("com.google.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity", "要卸载 KidsGuard 吗？")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(GuardCheckActivity::class.java.name, started.component!!.className)
        assertEquals(GuardCheckActivity.R_UNINSTALL, started.getStringExtra(GuardCheckActivity.EXTRA_REASON))
        LocalStore.setUninstallWindow(app, 10)
        svc.open("com.google.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity", "要卸载 KidsGuard 吗？")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun aClockSetBackFreezesTheTimerWithAMessage() {
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        val svc = connect()
        svc.open(game)
        assertTrue(timer.getLong("since_ts", 0L) > 0L)
        // the phone showed a time 10.5 minutes later than its clock does now
        app.getSharedPreferences("kidsguard_time", 0).edit()
            .putLong("max_wall_seen", System.currentTimeMillis() + 630_000L).apply()
        // max_wall_seen is 630 000 ms, i.e. 10.5 minutes, ahead of the wall clock, so a second
        // later the timer is frozen and the toast says about 10 minutes.
        idle(1_000)
        assertEquals(0L, timer.getLong("since_ts", 0L))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("手机时间被调慢了约 10 分钟"))
    }

    @Test fun whileAForwardJumpIsLockedTheHighestTimeSeenStays() {
        ShadowSystemClock.advanceBy(Duration.ofHours(2))
        // The anchor pairs this past time with the current elapsed time, so the wall clock now
        // reads 20 minutes more than the anchor allows: a forward jump.
        val real = System.currentTimeMillis() - 20 * 60_000L
        // the phone's clock was just put 20 minutes ahead
        app.getSharedPreferences("kidsguard_time", 0).edit().putLong("max_wall_seen", real)
            .putLong("anchor_wall", real).putLong("anchor_elapsed", SystemClock.elapsedRealtime()).apply()
        val svc = connect()
        svc.open(game)
        // After 10 s the forward toast shows, and max_wall_seen is not raised to the jumped time.
        idle(10_000)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("手机时间被调快了"))
        assertEquals(real, app.getSharedPreferences("kidsguard_time", 0).getLong("max_wall_seen", 0L))
        // the clock is put back to the real time: the forward lock still holds
        app.getSharedPreferences("kidsguard_time", 0).edit().putLong("anchor_wall", System.currentTimeMillis() + 20 * 60_000L)
            .putLong("anchor_elapsed", SystemClock.elapsedRealtime()).apply()
        // Two seconds after the anchor moves, the kind is still KIND_FORWARD and the tamper flag
        // still holds.
        idle(2_000)
        assertEquals(TimeGuard.KIND_FORWARD, TimeGuard.lastKind(app))
        assertTrue(TimeGuard.tampered(app))
    }

    @Test fun aRebootIsNotTakenForAClockJump() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30))
        // from the boot before: an anchor one minute after it started, three hours ago, and a forward hit
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 2)
        // A tamper time one minute before the current elapsed time.
        val el = SystemClock.elapsedRealtime() - 60_000L
        // An anchor elapsed of 60 000 ms belongs to the earlier boot; the test expects the boot
        // change to discard it, so no tamper is counted and timing starts.
        app.getSharedPreferences("kidsguard_time", 0).edit().putInt("anchor_boot", 1).putInt("tamper_boot", 1)
            .putLong("anchor_wall", System.currentTimeMillis() - 3 * 3_600_000L).putLong("anchor_elapsed", 60_000L)
            .putString("tamper_kind", TimeGuard.KIND_FORWARD).putLong("tamper_elapsed", el).apply()
        val svc = connect()
        svc.open(game)
        idle(2_000)
        assertEquals(0, TimeGuard.tamperCount(app))
        assertTrue(timer.getLong("since_ts", 0L) > 0L)
    }

    @Test fun unbindingCountsADisconnectionAndPostsTheNotice() {
        val svc = connect()
        // Unbinding counts one disconnection and posts exactly one notification.
        svc.onUnbind(Intent())
        assertEquals(1, LocalStore.accDownCount(app))
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(shadowOf(nm).allNotifications.singleOrNull())
    }

    @Test fun grantFromTheServerGivesMinutesBackButNotThePlaySoFar() {
        StandIn.start()
        // The server is told to grant this device 2 minutes before the service connects with 3
        // minutes played.
        StandIn.get("/operator/cmd?device=${MemberStore.deviceId(app)}&cmd=grant&min=2")
        playedFor(game, 3 * 60_000L)
        val svc = connect()
        // The session total must fall below 3 minutes and stay at or above 1 minute, i.e. 3 − 2,
        // so the grant never takes back more than was played.
        waitFor("the grant") { svc.engine.accumulatedMs() < 3 * 60_000L }
        assertTrue(svc.engine.accumulatedMs() >= 60_000L)
    }
}
