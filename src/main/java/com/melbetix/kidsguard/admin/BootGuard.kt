/*
 * Tracks whether the device-admin receiver and the accessibility service are still enabled. Once
 * parental setup is complete, it alerts the parent and brings MainActivity forward when either is
 * off. checkAndReopen reads isConfigured, throttles through a SharedPreferences stamp, checks
 * adminActive and accessibilityOn, then calls GuardNotifier before reopen. A second stamp records
 * when a gap was last found, readable through lastBootAt.
 */
package com.melbetix.kidsguard.admin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.melbetix.kidsguard.data.LocalStore
import com.melbetix.kidsguard.data.QuestionStore
import com.melbetix.kidsguard.service.AppWatcherService
import com.melbetix.kidsguard.ui.MainActivity

/**
 * 开机/解锁自检守门。
 *
 * [checkAndReopen]：先判 isConfigured（还没配置时不打扰用户），再在
 * admin/accessibility 任一没开时通知家长并拉起 MainActivity。已经全齐就 no-op。
 * reason 写进启动 intent，标明是哪条路径触发的。
 */
object BootGuard {

    private const val PREFS = "kidsguard_boot"
    private const val K_LAST_CHECK_AT = "last_check_at"
    private const val K_LAST_BOOT_AT = "last_boot_at"

    /** 设备管理器（防卸载）现在还在不在？ */
    fun adminActive(ctx: Context): Boolean = try {
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Any exception here is reported as not active.
        dpm.isAdminActive(ComponentName(ctx, UninstallGuardReceiver::class.java))
    } catch (e: Exception) { false }

    /** AppWatcherService 的无障碍开关现在还开着吗？ */
    fun accessibilityOn(ctx: Context): Boolean = try {
        val target = "${ctx.packageName}/${AppWatcherService::class.java.name}"
        val key = Settings.Secure.getString(
            ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        // The setting is a colon-separated list of component names, and null means none are
        // enabled; entries are compared ignoring case.
        key != null && key.split(':').any { it.equals(target, ignoreCase = true) }
    } catch (e: Exception) { false }

    /** 已设家长密码且已选年级？ */
    fun isConfigured(ctx: Context): Boolean =
        LocalStore.hasParentPwd(ctx) && QuestionStore.getGrade(ctx) > 0

    /**
     * 复检一次。admin + accessibility 都齐返 false（no-op）；任一缺了通知家长并拉起
     * MainActivity，返 true。isConfigured=false 时跳过。
     *
     * 节流：两次实际检查至少隔 [MIN_GAP_MS]，防多条广播同时来重复拉起。
     */
    fun checkAndReopen(ctx: Context, reason: String): Boolean {
        if (!isConfigured(ctx)) return false
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Example: broadcasts at 0 s and 90 s; the second falls within 120,000 ms and returns
        // false without checking.
        if (now - sp.getLong(K_LAST_CHECK_AT, 0L) < MIN_GAP_MS) return false
        // Stamped before the checks, so a run that finds everything enabled still blocks the next
        // two minutes.
        sp.edit().putLong(K_LAST_CHECK_AT, now).apply()
        val admin = adminActive(ctx)
        val access = accessibilityOn(ctx)
        if (admin && access) return false
        // Written only when admin or accessibility is missing.
        sp.edit().putLong(K_LAST_BOOT_AT, System.currentTimeMillis()).apply()
        GuardNotifier.notifyBootRisk(ctx, admin, access, reason)
        reopen(ctx, reason)
        // Returns true even when reopen failed, because reopen drops its errors.
        return true
    }

    /** 最小触发间隔：两次 checkAndReopen 至少隔这么久才真跑。 */
    private const val MIN_GAP_MS = 2 * 60 * 1000L

    /**
     * 拉起 MainActivity，带上 from_boot_guard 和 boot_reason。
     */
    fun reopen(ctx: Context, reason: String) {
        try {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking
            // another copy.
            val i = Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                           Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("from_boot_guard", true)
                .putExtra("boot_reason", reason)
            // A failure to start is dropped silently; the caller cannot tell.
            ctx.startActivity(i)
        } catch (e: Exception) { }
    }

    /** 上次自检发现缺权限的时间戳；从没有就 0。 */
    fun lastBootAt(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(K_LAST_BOOT_AT, 0L)
}
