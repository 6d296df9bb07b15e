/*
 * Posts parental-control warnings: uninstall protection off, the accessibility timing service off,
 * boot or upgrade risk, clock tampering and membership expiry. It also stores when protection was
 * last turned off. Each notify method runs in the same order: ensureChannel, then a PendingIntent
 * to MainActivity with its own request code and extras, then a post under its own ID inside a try
 * that swallows errors. notifyDisabled alone writes the timestamp that lastDisabledAt and
 * lastDisabledLabel read from the same SharedPreferences file.
 */
package com.melbetix.kidsguard.admin

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.melbetix.kidsguard.data.LocalStore
import com.melbetix.kidsguard.ui.MainActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * GuardNotifier — 卸载保护、计时服务、时间篡改与会员到期的系统通知，以及最近一次停用时间的记录。
 */
object GuardNotifier {

    private const val PREF = "kidsguard_guard"
    private const val K_LAST_DISABLED_AT = "last_disabled_at"
    private const val CHANNEL_ID = "kidsguard_guard"
    private const val CHANNEL_NAME = "卸载保护提醒"
    /**
     * Each kind has its own ID, so a repeat replaces its earlier notice while different kinds stay
     * side by side.
     */
    private const val NOTIFY_ID = 1001
    private const val NOTIFY_ID_BOOT = 1002
    private const val NOTIFY_ID_ACC = 1003
    private const val NOTIFY_ID_TIME = 1004
    private const val NOTIFY_ID_EXPIRE = 1005

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when missing, so it is cheap to call before every post;
        // Android 8 and later drop notifications whose channel does not exist.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }

    fun notifyDisabled(ctx: Context) {
        // The timestamp is saved asynchronously through apply, before posting, so it is kept even
        // if the post fails.
        ensureChannel(ctx)
        // 记一次最近停用时间
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putLong(K_LAST_DISABLED_AT, System.currentTimeMillis()).apply()
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request codes differ per method (0 to 4); with FLAG_UPDATE_CURRENT, intents that differ
        // only in extras would otherwise share one PendingIntent and overwrite each other's
        // extras.
        val pi = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java).addFlags(flags),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val noti = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("卸载保护被停用了")
            .setContentText("如果不是您本人操作，请点开应用重新开启。")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true).setContentIntent(pi).build()
        // Errors from posting are swallowed and never reach the caller.
        try {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFY_ID, noti)
        } catch (_: Exception) { }
    }

    /**
     * 计时服务（无障碍）被关掉时提醒家长；未开启保护时不提醒。
     */
    fun notifyAccessibilityOff(ctx: Context) {
        // With protection off it returns before creating the channel, and nothing is posted.
        if (!LocalStore.isGuardOn(ctx)) return
        ensureChannel(ctx)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pi = PendingIntent.getActivity(ctx, 2, Intent(ctx, MainActivity::class.java).addFlags(flags).putExtra("from_acc_off", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val noti = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("计时服务被关了，管控已失效")
            .setContentText("现在孩子玩手机不会计时、也不会弹题。点这里重新开启。")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true).setContentIntent(pi).build()
        try {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFY_ID_ACC, noti)
        } catch (_: Exception) { }
    }

    /**
     * 开机/升级后发现卸载保护或计时服务被系统关掉时，发出最高优先级的全屏提醒。
     *
     * @param adminOk 卸载保护（Device Admin）是否仍有效
     * @param accOk   计时服务（无障碍）是否仍有效
     * @param reason  "upgrade" 表示应用刚更新，其他视为手机刚重启
     */
    fun notifyBootRisk(ctx: Context, adminOk: Boolean, accOk: Boolean, reason: String) {
        ensureChannel(ctx)
        // Example: adminOk=false and accOk=true picks the second message; the else branch is taken
        // whenever adminOk is true.
        val risk = when {
            !adminOk && !accOk -> "卸载保护和计时服务都被系统关掉了"
            !adminOk -> "卸载保护被系统关掉了"
            else -> "计时服务（无障碍）被系统关掉了"
        }
        // Only the exact string "upgrade" gives the update wording; any other reason, empty
        // included, reads as a restart.
        val detail = if (reason == "upgrade") "应用刚更新" else "手机刚重启"
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pi = PendingIntent.getActivity(ctx, 1, Intent(ctx, MainActivity::class.java).addFlags(flags)
            .putExtra("from_boot_guard", true).putExtra("boot_reason", reason),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // One PendingIntent serves as both tap action and full-screen intent, so both carry
        // from_boot_guard and boot_reason; PRIORITY_MAX applies on versions before Android 8.
        val noti = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("保护已失效，请点开重新开启")
            .setContentText("$detail，$risk。点这里输入家长密码后重新开启。")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentIntent(pi)
            // 以全屏 Intent 直接拉起应用
            .setFullScreenIntent(pi, true)
            .build()
        try {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFY_ID_BOOT, noti)
        } catch (_: Exception) { }
    }

    /**
     * The two-hour figure exists only in the text; this method compares no clocks.
     */
    fun notifyTimeTampered(ctx: Context) {
        ensureChannel(ctx)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pi = PendingIntent.getActivity(ctx, 3,
            Intent(ctx, MainActivity::class.java).addFlags(flags),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val noti = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("手机时间被改过")
            .setContentText("和网络时间差 2 小时以上，可能有人在改时间绕过管控。点这里校准。")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true).setContentIntent(pi).build()
        try {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFY_ID_TIME, noti)
        } catch (_: Exception) { }
    }

    /**
     * 会员即将到期的系统通知。
     *
     * @param daysLeft 距到期天数（<= 0 表示今天到期）。
     */
    fun notifyMemberExpiring(ctx: Context, daysLeft: Int) {
        ensureChannel(ctx)
        // Example: daysLeft=3 gives a "3 days left" title and the renewal text; 0 or any negative
        // value gives the expires-today title and the back-to-free text.
        val title = if (daysLeft <= 0) "会员今天到期" else "会员还剩 $daysLeft 天"
        val text = if (daysLeft <= 0) "明天起回到免费版（每天 15 道新题）。点这里续费，孩子的学习记录不会丢。"
        else "点这里续费 198 元/年，孩子的额度、错题本、看板都继续可用。"
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pi = PendingIntent.getActivity(ctx, 4,
            Intent(ctx, MainActivity::class.java).addFlags(flags).putExtra("from_expire", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Default priority, below the HIGH and MAX used by the protection warnings.
        val noti = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true).setContentIntent(pi).build()
        try {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFY_ID_EXPIRE, noti)
        } catch (_: Exception) { }
    }

    /** 直接重新打开 App，并标记来自卸载保护。 */
    fun reopenApp(ctx: Context) {
        try {
            val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // NEW_TASK allows starting from a receiver or service context; a failed start is
            // ignored.
            ctx.startActivity(Intent(ctx, MainActivity::class.java).addFlags(flags)
                .putExtra("from_uninstall_guard", true))
        } catch (_: Exception) { }
    }

    /** 最近一次卸载保护被停用的时间戳（毫秒）；0 = 从未被停用。 */
    fun lastDisabledAt(ctx: Context): Long =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(K_LAST_DISABLED_AT, 0L)

    /** 最近一次停用时间的显示文字（MM-dd HH:mm），从未停用时返回「从未被停用」。 */
    fun lastDisabledLabel(ctx: Context): String {
        val t = lastDisabledAt(ctx)
        // Zero, the default for a missing key, or any negative value means no shutdown was
        // recorded.
        if (t <= 0L) return "从未被停用"
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared across
        // threads; the output uses the default time zone and has no year.
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        return fmt.format(Date(t))
    }
}
