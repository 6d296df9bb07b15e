/*
 * Accessibility service that watches which app is in front and drives a TimerEngine from it.
 * Window-state events first pass the guard check, which can open a parent-verification screen;
 * otherwise the package goes to the engine. Engine callbacks set up in onServiceConnected choose
 * the overlay screen or a return to the home screen. A ticker calls engine.tick every second, and
 * a syncer runs heartbeat, remote commands and updates every five minutes. shutdown() stops all of
 * this once.
 */
package com.melbetix.kidsguard.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast
import com.melbetix.kidsguard.admin.AutoUpdater
import com.melbetix.kidsguard.admin.GuardNotifier
import com.melbetix.kidsguard.data.LocalStore
import com.melbetix.kidsguard.data.MemberStore
import com.melbetix.kidsguard.data.QuizLog
import com.melbetix.kidsguard.data.TimeGuard
import com.melbetix.kidsguard.data.TimerEngine
import com.melbetix.kidsguard.overlay.QuizOverlay
import com.melbetix.kidsguard.ui.GuardCheckActivity

/**
 * 无障碍服务：盯前台 App，喂给 TimerEngine，每秒 tick；
 * 到点弹题、休息/宵禁/等待遮罩，拦卸载与停用，定时心跳与远程指令。
 */
class AppWatcherService : AccessibilityService() {
    /**
     * Both are set in onServiceConnected; shutdown checks engine before touching either.
     */
    lateinit var engine: TimerEngine
    lateinit var overlay: QuizOverlay
    private val handler = Handler(Looper.getMainLooper())
    /** 最近一次前台包名 */
    private var foreground: String? = null
    /**
     * Set on the first shutdown, since onUnbind and onDestroy can both call it.
     */
    private var stopped = false
    private val appLabel by lazy { applicationInfo.loadLabel(packageManager).toString() }

    /**
     * Re-posts itself every second until shutdown clears the handler.
     */
    private val ticker = object : Runnable {
        override fun run() {
            engine.tick()
            handler.postDelayed(this, 1_000L)
        }
    }
    /**
     * SYNC_GAP_MS is 300,000 ms, so sync runs every five minutes after the first immediate run.
     */
    private val syncer = object : Runnable {
        override fun run() {
            sync()
            handler.postDelayed(this, SYNC_GAP_MS)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        LocalStore.markAccessibilityUp(this)
        engine = TimerEngine(this)
        overlay = QuizOverlay(this)
        // If this stretch also filled the daily total, no quiz is shown; the accumulated time is
        // cleared and the child is sent home.
        engine.setOnLimitReached {
            // 这次的用时记上后今天总时长也满了 → 不出题，清掉累计回桌面
            if (LocalStore.dailyLimitReached(this)) { engine.stop(); goHome(DAILY_FULL) } else showQuiz()
        }
        // Rest and curfew screens open only when no overlay is showing and the last foreground app
        // is guarded; they need no finish callback.
        engine.setOnRest { until -> if (overlay.root == null && foregroundGuarded()) overlay.showRest(until) {} }
        engine.setOnCurfew { endAt -> if (overlay.root == null && foregroundGuarded()) overlay.showCurfew(endAt) {} }
        // Passing the wait screen just closes it; leaving marks the open as avoided and goes home
        // without a message.
        engine.setOnFriction { _, sec ->
            if (overlay.root == null) overlay.showFriction(sec, onPass = {}, onLeave = { engine.markAvoided(); goHome(null) })
        }
        engine.setOnOpenLimit { goHome("今天打开的次数用完了，明天再来") }
        // A null hit reads as "slowed" by 0 minutes; otherwise diffMs of 600,000 reports about 10
        // minutes.
        engine.setOnTimeTamper { hit ->
            val dir = if (hit?.kind == TimeGuard.KIND_FORWARD) "调快" else "调慢"
            val min = (hit?.diffMs ?: 0L) / 60_000L
            toast("手机时间被${dir}了约 $min 分钟，计时已暂停")
        }
        handler.post(ticker)
        handler.post(syncer)
    }

    private fun showQuiz() {
        // The hold is set before the quiz appears and released only after it is dismissed, and
        // then the engine restarts its count.
        engine.holdWhileShowing = true
        overlay.showQuiz(onResult = {}, onFinished = {
            overlay.dismiss()
            engine.holdWhileShowing = false
            engine.resetAndRestart()
        })
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only window-state changes show an app or page switch; every other event type is dropped.
        if (event == null || event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        val cls = event.className?.toString() ?: ""
        // The guard check runs before the own-package filter and ends handling, so a guarded
        // system page never reaches the engine.
        guardReason(pkg, cls, event.text.joinToString(" "))?.let { reason ->
            startActivity(Intent(this, GuardCheckActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(GuardCheckActivity.EXTRA_REASON, reason))
            return
        }
        // 本应用自己的窗口不算切换
        if (pkg == packageName) return
        foreground = pkg
        // A guarded app opened after the daily total is used up goes home before the engine sees
        // it.
        if (LocalStore.isGuardOn(this) && !LocalStore.isPaused(this) && LocalStore.isGuardedApp(this, pkg)
            && LocalStore.dailyLimitReached(this)) {
            goHome(DAILY_FULL)
            return
        }
        engine.onForegroundChanged(pkg)
    }

    /** 卸载、停用管理员、强行停止、关无障碍的系统页面 → 家长验证的原因；不用拦时 null。 */
    private fun guardReason(pkg: String, cls: String, text: String): String? {
        // Nothing is guarded without a parent password or while the uninstall window still has
        // seconds left.
        if (!LocalStore.hasParentPwd(this) || LocalStore.uninstallWindowLeftSec(this) > 0) return null
        // The page must show this app's label in the event text, so pages about other apps pass.
        val mine = text.contains(appLabel)
        val appLock = LocalStore.isAppLockOn(this)
        // First match wins; the first three need the app lock, the accessibility page needs the
        // settings lock.
        return when {
            appLock && pkg.contains("packageinstaller") && cls.contains("Uninstall") && mine -> GuardCheckActivity.R_UNINSTALL
            appLock && cls.contains("DeviceAdminAdd") && mine -> GuardCheckActivity.R_ADMIN
            appLock && pkg == SETTINGS && (cls.contains("InstalledAppDetails") || cls.contains("AppInfo")) && mine -> GuardCheckActivity.R_FORCESTOP
            LocalStore.isSettingsLockOn(this) && pkg == SETTINGS && cls.contains("Accessibility") && mine -> GuardCheckActivity.R_ACCESSIBILITY
            else -> null
        }
    }

    /**
     * False when no foreground app has been seen yet.
     */
    private fun foregroundGuarded() = foreground?.let { LocalStore.isGuardedApp(this, it) } == true

    private fun goHome(msg: String?) {
        performGlobalAction(GLOBAL_ACTION_HOME)
        msg?.let { toast(it) }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /** 心跳 + 远程指令 + 自动更新（后台线程）。 */
    private fun sync() {
        // Read on the main thread before the background thread starts.
        val active = foregroundGuarded()
        Thread {
            MemberStore.heartbeat(this, QuizLog.todayCount(this), active)
            // The command is applied back on the main handler, where the engine is also ticked.
            MemberStore.pollCommand(this)?.let { c -> handler.post { apply(c) } }
            AutoUpdater.checkAndInstall(this)
        }.start()
    }

    private fun apply(c: MemberStore.RemoteCmd) {
        // Example: "pause" with min 30 pauses until 1,800,000 ms from now; unknown commands are
        // ignored.
        when (c.cmd) {
            "grant" -> engine.grantMinutes(c.min)
            "pause" -> LocalStore.setPausedUntil(this, System.currentTimeMillis() + c.min * 60_000L)
            "resume" -> LocalStore.clearPaused(this)
        }
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        shutdown()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }

    private fun shutdown() {
        // Skips when never connected or already stopped.
        if (stopped || !::engine.isInitialized) return
        stopped = true
        handler.removeCallbacksAndMessages(null)
        overlay.dismiss()
        engine.flush()
        LocalStore.markAccessibilityDown(this)
        GuardNotifier.notifyAccessibilityOff(this)
    }

    companion object {
        private const val SETTINGS = "com.android.settings"
        private const val SYNC_GAP_MS = 5 * 60_000L
        private const val DAILY_FULL = "今天的总时长用完了，明天再来"
    }
}
