/*
 * Maps boot, unlock, package-replaced, quick-boot and a custom check action to a reason string. It
 * then runs BootGuard.checkAndReopen with that reason on a worker thread after a short delay.
 * goAsync keeps the broadcast open until the thread calls finish.
 */
package com.melbetix.kidsguard.admin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 开机/解锁/升级/定时检查广播总入口。
 *
 * 收到后交给 [BootGuard.checkAndReopen]：没配置或两个开关都齐的时候什么都不做，
 * 只有真缺时才拉 MainActivity。goAsync 让检查在后台线程里做完再结束广播。
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing or unlisted action returns before goAsync, so no pending result is left open.
        val action = intent.action ?: return
        val reason = when (action) {
            Intent.ACTION_BOOT_COMPLETED -> "boot"
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> "locked_boot"
            Intent.ACTION_USER_UNLOCKED -> "user_unlocked"
            Intent.ACTION_MY_PACKAGE_REPLACED -> "upgrade"
            "android.intent.action.QUICKBOOT_POWERON", "com.htc.intent.action.QUICKBOOT_POWERON" -> "quickboot"
            "com.melbetix.kidsguard.CHECK_PERMS" -> "alarm_check"
            else -> return
        }
        val pending = goAsync()
        // boot 类广播等 3 秒再检查 admin/accessibility 状态，其余 800ms
        val settleDelay = when (reason) {
            "boot", "locked_boot" -> 3000L
            else -> 800L
        }
        Thread {
            try {
                Thread.sleep(settleDelay)
                // The application context is passed because the work outlives onReceive.
                BootGuard.checkAndReopen(context.applicationContext, reason)
            } catch (e: Exception) {
            } finally {
                // finish sits in finally so the broadcast is released even when the sleep is
                // interrupted or the check throws.
                try { pending.finish() } catch (e: Exception) {}
            }
        }.start()
    }
}
