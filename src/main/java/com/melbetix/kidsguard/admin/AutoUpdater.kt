/*
 * Keeps the app at the newest version the update service reports. A throttled entry point hands
 * work to a background thread, which compares the offered versionCode with the installed one,
 * reuses or downloads an APK into an app-owned apk directory, and checks it. It then opens the
 * system installer or, failing that, posts a notification. Two SharedPreferences stamps coordinate
 * calls: last_check limits real runs to one per three hours, and last_try_ver/last_try_at stop the
 * same versionName from being retried within thirty minutes. Every step catches its own exceptions
 * and only logs, so callers never see a failure.
 */
package com.melbetix.kidsguard.admin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.melbetix.kidsguard.data.MemberStore
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 自动更新。
 *
 * 行为：
 * 1. 节流：每 3 小时最多触发一次下载/校验。
 * 2. 拿 [MemberStore.checkUpdate]，versionCode > 当前才走下一步。
 * 3. 同版本本地已有合法 APK，直接进安装。否则从更新地址下载到应用目录。
 * 4. 校验：文件 > 1MB + getPackageArchiveInfo 包名 == 本应用包名 + versionCode 不低于目标。
 * 5. 校验通过就拉系统安装界面（需能请求安装包）；拉不起时改发通知。同版本 30 分钟内
 *    不再重试。
 */
object AutoUpdater {

    private const val TAG = "AutoUpdater"
    private const val SP = "kidsguard_update"
    private const val K_LAST_CHECK = "last_check"
    private const val K_LAST_VER = "last_try_ver"
    private const val K_LAST_AT = "last_try_at"
    /**
     * 10,800,000 ms between real runs.
     */
    private const val CHECK_GAP = 3L * 60 * 60 * 1000L   // 3 小时
    /**
     * 1,800,000 ms; applies only while the stored versionName equals the one now offered.
     */
    private const val RETRY_GAP = 30L * 60 * 1000L        // 同版本 30 分钟再试
    private const val CHANNEL = "kidsguard_update"
    // 更新服务地址
    private val UPDATE_BASE = System.getProperty("kidsguard.updates") ?: "https://guard-updates.example"

    /** 先判节流，再把网络/校验/安装交给后台线程。任何异常吞掉，只记日志。 */
    fun checkAndInstall(ctx: Context) {
        try {
            val sp = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // A call at 12:59 after one stamped at 10:00 is 2 h 59 min later, under CHECK_GAP, so
            // it returns without doing anything.
            if (now - sp.getLong(K_LAST_CHECK, 0L) < CHECK_GAP) return
            // The stamp is written before the URL test and before the thread starts, so a skipped
            // or failed run still blocks further runs for three hours.
            sp.edit().putLong(K_LAST_CHECK, now).apply()
            // 更新地址还是占位值时不检查
            if (UPDATE_BASE.contains("CHANGE_ME")) return
            // The thread is not tracked; nothing waits for it or learns its result.
            Thread { run(ctx) }.start()
        } catch (e: Exception) {
            Log.e(TAG, "checkAndInstall error", e)
        }
    }

    private fun run(ctx: Context) {
        try {
            // A null result means there is nothing to offer and ends the run.
            val upd = MemberStore.checkUpdate() ?: return
            val currentCode = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
            // Only a strictly higher versionCode goes on; an equal or lower one is ignored.
            if (upd.versionCode <= currentCode) return

            val sp = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
            val lastVer = sp.getString(K_LAST_VER, "") ?: ""
            val lastAt = sp.getLong(K_LAST_AT, 0L)
            // Example: a failed download of version X is stamped at 10:00. A run at 10:20 offering
            // X returns here, while one at 10:31, or one offering another name, goes on.
            if (lastVer == upd.versionName && System.currentTimeMillis() - lastAt < RETRY_GAP) {
                // 同版本刚试过，本轮先跳过
                return
            }

            // 没有装 APK 权限就先不下载
            if (!ctx.packageManager.canRequestPackageInstalls()) {
                Log.w(TAG, "no install-packages permission, skip")
                return
            }

            // External app files are preferred, with internal files as the fallback; either way
            // the path must be reachable through the FileProvider used by install.
            val base = ctx.getExternalFilesDir(null) ?: ctx.filesDir
            val dir = File(base, "apk").apply { mkdirs() }
            // Naming the file by versionName lets a later run find and reuse a download of the
            // same version.
            val target = File(dir, "kidsguard-update-${upd.versionName}.apk")

            // The cached file must be over 1,000,000 bytes and pass validApk, so a partial file
            // left by an earlier failed download is not installed.
            if (target.exists() && target.length() > 1_000_000 && validApk(ctx, target, upd.versionCode)) {
                Log.i(TAG, "cached apk usable, install now")
                install(ctx, target)
                return
            }
            // 清掉旧缓存（不是同版本）
            if (target.exists()) target.delete()
            // Every other file in the directory, such as APKs of older versions, is removed so
            // only one download is kept.
            dir.listFiles()?.forEach { if (it.name != target.name) it.delete() }

            // The URL does not contain the version, so the server decides which build is served;
            // validApk then checks it against the offered versionCode.
            val ok = download("$UPDATE_BASE/apk", target)
            if (!ok) {
                Log.w(TAG, "download failed")
                // Recording the attempt makes runs within RETRY_GAP skip this version.
                sp.edit().putString(K_LAST_VER, upd.versionName)
                    .putLong(K_LAST_AT, System.currentTimeMillis()).apply()
                return
            }
            // A file that fails the checks is deleted without stamping the attempt, so the next
            // run after CHECK_GAP downloads again.
            if (!validApk(ctx, target, upd.versionCode)) {
                Log.w(TAG, "apk invalid, size=${target.length()}")
                target.delete()
                return
            }
            sp.edit().putString(K_LAST_VER, upd.versionName)
                .putLong(K_LAST_AT, System.currentTimeMillis()).apply()
            Log.i(TAG, "download ok ${upd.versionName}, installing")
            install(ctx, target)
        } catch (e: Exception) {
            Log.e(TAG, "auto update error", e)
        }
    }

    /** 校验下载的 APK：体积、包名、versionCode 三关。 */
    private fun validApk(ctx: Context, f: File, wantCode: Int): Boolean {
        // Exactly 1,000,000 bytes passes here, though the cache test in run demands strictly more.
        if (f.length() < 1_000_000) return false
        return try {
            // A file that cannot be parsed as a package gives null and counts as invalid.
            val info = ctx.packageManager.getPackageArchiveInfo(f.absolutePath, 0) ?: return false
            // A build above the offered versionCode is accepted; another package name or a lower
            // code is rejected.
            info.packageName == ctx.packageName && info.versionCode >= wantCode
        } catch (e: Exception) { false }
    }

    /** HTTP GET 把 APK 写到 [target]；超过 200MB 或与 Content-Length 不符时返回 false。 */
    private fun download(url: String, target: File): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = true
            }
            // Any status other than 200 is a failure.
            if (conn.responseCode != 200) { conn.disconnect(); false }
            else {
                // This is -1 when no Content-Length is sent; copy then accepts any length.
                val total = conn.contentLengthLong
                val complete = conn.inputStream.use { input ->
                    FileOutputStream(target).use { out ->
                        copy(input, out, total)
                    }
                }
                conn.disconnect()
                complete
            }
        } catch (e: Exception) {
            Log.e(TAG, "download error", e)
            try { conn?.disconnect() } catch (_: Exception) {}
            false
        }
    }

    /**
     * Copies in 64 KiB chunks and reports whether the body is complete. It returns false once more
     * than 209,715,200 bytes are written; otherwise it returns true when the length is unknown
     * (zero or less) or matches exactly. Example: a Content-Length of 5,000,000 with the stream
     * ending at 4,900,000 returns false, and the partial file stays until a later run deletes it.
     */
    private fun copy(input: InputStream, out: FileOutputStream, contentLength: Long): Boolean {
        val buf = ByteArray(65536)
        var sum = 0L
        while (true) {
            val n = input.read(buf)
            if (n <= 0) break
            out.write(buf, 0, n)
            sum += n
            if (sum > 200L * 1024 * 1024) return false   // 200MB 封顶
        }
        out.flush()
        return contentLength <= 0 || sum == contentLength
    }

    private fun install(ctx: Context, apk: File) {
        try {
            // The authority must match a FileProvider declared for this package whose paths
            // include the apk directory; otherwise getUriForFile throws, and the notification
            // fallback throws again at the same call and only logs.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "start installer failed: ${e.message}")
            // 拉不起安装界面时改发通知
            notifyTapToInstall(ctx, apk)
        }
    }

    /** 拉不起安装界面时退化为通知，点一下走系统安装。 */
    private fun notifyTapToInstall(ctx: Context, apk: File) {
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created on first use only; later calls reuse it.
            if (nm.getNotificationChannel(CHANNEL) == null)
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL, "版本更新", NotificationManager.IMPORTANCE_DEFAULT))
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
            val pi = PendingIntent.getActivity(ctx, 91,
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = Notification.Builder(ctx, CHANNEL)
            val note = n.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("新版本已下载好").setContentText("点这里完成安装")
                .setAutoCancel(true).setContentIntent(pi).build()
            // With a fixed id, a newer notice replaces the previous one instead of stacking.
            nm.notify(2011, note)
        } catch (e: Exception) { Log.e(TAG, "notify failed", e) }
    }
}
