package com.melbetix.kidsguard.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import com.melbetix.kidsguard.admin.BootGuard
import com.melbetix.kidsguard.admin.GuardNotifier
import com.melbetix.kidsguard.util.Sec
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * 会员/解锁体系。
 *
 * - 免费版：每天最多答 [FREE_DAILY_LIMIT] 题，超出需开通会员。
 * - 会员：以「有效期 YYYYMMDD」形式存本机，到期自动回到免费额度。
 * - 激活：用卡密解锁，优先在线向服务器兑换，服务器不可达时按离线校验结果激活。
 *   卡密可用 [generateCard] 离线生成（与下方校验算法一致）。
 *
 * 卡密格式：<前缀>-<RAND>-<YYYYMMDD>-<SUM>
 *   SUM = cardChecksum(prefix, rand, ymd) 的 3 位校验（防随手输错，非强加密）。
 */
object MemberStore {
    private const val PREF = "kidsguard_member"
    private const val K_EXPIRE = "expire_ymd"      // 有效期 YYYYMMDD
    private const val K_CARD = "card"              // 已激活的卡密（每机一张）
    private const val K_DEVICES = "devices"        // 已绑定设备列表（每卡密最多 DEVICES_PER_CARD 台）
    private const val K_FREE_DATE = "free_date"    // 免费额度所在日期
    private const val K_FREE_COUNT = "free_count"  // 当日已答题数
    private const val K_ACC_USER = "acc_user"      // 账号模式：已绑定的登录用户名（空=未登录）
    // 对外服务地址
    val SERVER_BASE = System.getProperty("kidsguard.server") ?: "https://kidsguard.example"
    // 固定证书通道的 IP 直连地址
    private const val PINNED_BASE = "https://203.0.113.10:8443"

    const val FREE_DAILY_LIMIT = 15
    private const val BOARD_API_KEY = "YOUR_BOARD_API_KEY"    // 服务端看板管理钥

    private fun sp(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun deviceId(ctx: Context): String {
        val aid = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        return aid.take(16)
    }

    // ===== 数据迁移（导出/导入）=====
    // Base64：单行、URL 安全字符
    private fun b64(s: String) =
        Base64.encodeToString(s.toByteArray(Charsets.UTF_8), Base64.NO_WRAP or Base64.URL_SAFE)

    /** 导出前调用：采集会员有效期与孩子的进度（年级/教材版本/每日限额/暂停），编码后供迁移码使用。 */
    fun migratePayload(ctx: Context): String {
        val o = JSONObject()
        o.put("v", 1)
        o.put("expire", expireYmd(ctx))
        o.put("grade", QuestionStore.effectiveGrade(ctx))  // 导入时按当年学年记，所以导出已升过的年级
        val books = JSONObject()
        for ((k, v) in QuestionStore.bookVersionMap(ctx)) books.put(k, v)
        o.put("books", books)
        o.put("limit", LocalStore.getWeekdayDailyLimitMinutes(ctx))
        val pu = LocalStore.pausedUntil(ctx)
        if (pu > System.currentTimeMillis()) o.put("pausedUntil", pu)
        return b64(o.toString())
    }

    /** 导出迁移码：把进度上传到服务端，返回迁移码；失败返回用户可见原因。 */
    fun exportMigrateCode(ctx: Context): Pair<Boolean, String> {
        if (SERVER_BASE.contains("CHANGE_ME")) return false to "服务器未配置"
        return try {
            val dev = deviceId(ctx)
            val payload = migratePayload(ctx)
            val body = httpGet(
                "$SERVER_BASE/device/export?device=${URLEncoder.encode(dev, "UTF-8")}" +
                    "&payload=${URLEncoder.encode(payload, "UTF-8")}",
                timeoutMs = 10000
            ) ?: return false to "网络不通，请检查网络后重试"
            val j = JSONObject(body)
            if (j.optBoolean("ok")) true to j.optString("code")
            else false to j.optString("msg", "生成失败，请稍后再试")
        } catch (e: Exception) { false to "生成失败：${e.message ?: "网络异常"}" }
    }

    /** 恢复迁移码：取回有效期与孩子进度应用到本机（卡密不恢复）。 */
    fun importMigrateCode(ctx: Context, code: String): Pair<Boolean, String> {
        val norm = code.trim().uppercase().replace(" ", "")
        if (norm.length != 8) return false to "迁移码是 8 位字母数字，请核对"
        return try {
            val dev = deviceId(ctx)
            val body = httpGet(
                "$SERVER_BASE/device/import?code=${URLEncoder.encode(norm, "UTF-8")}" +
                    "&device=${URLEncoder.encode(dev, "UTF-8")}",
                timeoutMs = 10000
            ) ?: return false to "网络不通，请检查网络后重试"
            val j = JSONObject(body)
            if (!j.optBoolean("ok")) return false to j.optString("msg", "迁移失败")
            // 恢复会员有效期
            val exp = j.optInt("expire", 0)
            if (exp > 0) sp(ctx).edit().putInt(K_EXPIRE, exp).apply()
            // 恢复项目进度（不恢复卡密）
            j.optJSONObject("settings")?.let { s ->
                val grade = s.optInt("grade", 0)
                if (grade > 0) QuestionStore.setGrade(ctx, grade)
                s.optJSONObject("books")?.let { b ->
                    val m = HashMap<String, String>()
                    val it = b.keys()
                    while (it.hasNext()) { val k = it.next(); m[k] = b.optString(k, "") }
                    if (m.isNotEmpty()) QuestionStore.setBookVersions(ctx, m)
                }
                val limit = s.optInt("limit", 0)
                if (limit > 0) LocalStore.setDailyLimitMinutes(ctx, limit)
                val pu = s.optLong("pausedUntil", 0L)
                if (pu > System.currentTimeMillis()) LocalStore.setPausedUntil(ctx, pu)
            }
            try { SemesterLoader.load(ctx, true) } catch (_: Exception) {}
            true to ""
        } catch (e: Exception) { false to "迁移失败：${e.message ?: "网络异常"}" }
    }

    // ===== 设备报到 =====
    /** 向服务器报到并领取本机绑定码；失败静默。 */
    fun claimDevice(ctx: Context) {
        if (SERVER_BASE.contains("CHANGE_ME")) return
        try {
            val dev = deviceId(ctx)
            val body = httpGet("$SERVER_BASE/device/claim?device=${URLEncoder.encode(dev, "UTF-8")}", timeoutMs = 8000) ?: return
            val ref = JSONObject(body).optString("ref", "")
            if (ref.isNotBlank()) sp(ctx).edit().putString("my_ref", ref).apply()
        } catch (e: Exception) { /* 静默 */ }
    }

    /** 本机绑定码。 */
    fun myRef(ctx: Context): String = sp(ctx).getString("my_ref", "") ?: ""

    fun expireYmd(ctx: Context): Int = sp(ctx).getInt(K_EXPIRE, 0)

    fun isMember(ctx: Context): Boolean {
        val ymd = expireYmd(ctx)
        if (ymd <= 0) return false
        val c = Calendar.getInstance()
        val cur = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH)
        return cur <= ymd
    }

    fun memberLabel(ctx: Context): String {
        return if (isMember(ctx)) "会员有效期至 ${pretty(expireYmd(ctx))}"
        else "免费版（每日 $FREE_DAILY_LIMIT 题）"
    }

    /** 距到期天数（还剩几天）。-1=未开通或无法计算。 */
    fun daysLeft(ctx: Context): Int {
        val ymd = expireYmd(ctx)
        if (ymd <= 0) return -1
        return try {
            val c = Calendar.getInstance()
            val cur = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH)
            val fmt = SimpleDateFormat("yyyyMMdd")
            val d = fmt.parse(cur.toString()) ?: return -1
            val e = fmt.parse(ymd.toString()) ?: return -1
            ((e.time - d.time) / 86_400_000L).toInt()
        } catch (e: Exception) { -1 }
    }

    private fun pretty(ymd: Int): String {
        if (ymd <= 0) return "未开通"
        val y = ymd / 10000; val m = (ymd / 100) % 100; val d = ymd % 100
        return "%d-%02d-%02d".format(y, m, d)
    }

    // ===== 免费额度 =====
    fun canAskQuestion(ctx: Context): Boolean {
        if (isMember(ctx)) return true
        val p = sp(ctx)
        val today = LocalStore.todayKey()
        val count = if (p.getString(K_FREE_DATE, null) == today) p.getInt(K_FREE_COUNT, 0) else 0
        return count < FREE_DAILY_LIMIT
    }

    /** 免费版记一次答题（会员不计）。 */
    fun countQuestion(ctx: Context) {
        if (isMember(ctx)) return
        val p = sp(ctx)
        val today = LocalStore.todayKey()
        val same = p.getString(K_FREE_DATE, null) == today
        var c = if (same) p.getInt(K_FREE_COUNT, 0) else 0
        c++
        p.edit().putString(K_FREE_DATE, today).putInt(K_FREE_COUNT, c).apply()
    }

    fun freeUsedToday(ctx: Context): Int {
        val p = sp(ctx)
        return if (p.getString(K_FREE_DATE, null) == LocalStore.todayKey()) p.getInt(K_FREE_COUNT, 0) else 0
    }

    // ===== 卡密（激活码）=====
    // 卡密格式：KF68-<8位随机>-<YYYYMMDD>-<3位校验>
    // 离线只做格式+校验和检查，拦住输错/抄错；在线时以服务器 /redeem 的结果为准。

    const val DEVICES_PER_CARD = 2

    // 卡密默认前缀
    private const val CARD_PREFIX = "KF68"

    private fun cardChecksum(prefix: String, rand: String, ymd: String): String {
        val s = "$prefix-$rand-$ymd-member"
        var h = 7919L
        for (ch in s) { h = (h * 31 + ch.code) and 0x7FFFFFFF }
        val cs = "ACDEFGHJKLMNPQRTUVWXY34679"
        return "" + cs[(((h shr 8) and 0xFF) % cs.length).toInt()] + cs[(((h shr 16) and 0xFF) % cs.length).toInt()] + cs[(((h shr 24) and 0xFF) % cs.length).toInt()]
    }

    /** 生成卡密：到期日为今天起 days 天后，seed 决定随机段。 */
    fun generateCard(prefix: String = CARD_PREFIX, days: Int = 365, seed: Long = System.nanoTime()): String {
        val rand = seed
        val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }
        val ymd = "%04d%02d%02d".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH))
        var x = rand
        val sb = StringBuilder()
        val cs = "ACDEFGHJKLMNPQRTUVWXY34679"
        for (i in 0 until 8) { x = x * 6364136223846793005L + 1442695040888963407L; sb.append(cs[(((x ushr 33) and 0x7FFFFFFF) % cs.length).toInt()]) }
        val r = sb.toString()
        return "$prefix-$r-$ymd-${cardChecksum(prefix, r, ymd)}"
    }

    /** 离线仅校验格式+校验和（服务器不可达时的兜底）。返回到期 Ymd，非法返回 0。 */
    fun validateOffline(card: String): Int {
        val c = card.trim().uppercase()
        val parts = c.split("-")
        if (parts.size != 4) return 0
        val (prefix, rand, ymd, sum) = parts
        if (prefix.length != 4 || rand.length != 8 || ymd.length != 8 || ymd.toLongOrNull()==null || sum.length != 3) return 0
        if (cardChecksum(prefix, rand, ymd) != sum) return 0
        val y = ymd.substring(0,4).toInt()
        if (y !in 2026..2035) return 0
        return ymd.toInt()
    }

    /** 本机激活：优先在线向服务器兑换，不可达才用离线校验结果兜底。 */
    fun redeem(ctx: Context, cardRaw: String): Pair<Boolean, String> {
        val codeNorm = cardRaw.trim().uppercase()

        // 1) 格式/校验和不通过直接拒
        val offlineExpire = validateOffline(codeNorm)
        if (offlineExpire == 0) return false to "卡密无效，请核对后重输"

        // 2) 在线兑换：以服务器结果为准
        val online = tryServerRedeem(ctx, codeNorm)
        if (online != null) return online

        // 3) 服务器不可达：降级为本地激活
        return activateLocal(ctx, codeNorm, offlineExpire, "(离线激活)")
    }

    private fun activateLocal(ctx: Context, codeNorm: String, ymd: Int, suffix: String): Pair<Boolean, String> {
        val p = sp(ctx)
        val boundCard = p.getString(K_CARD, null)
        if (boundCard != null && boundCard != codeNorm) return false to "本机已绑定其他卡密（${boundCard.take(9)}…），如需换卡请联系商家"
        val devices = HashSet(p.getStringSet(K_DEVICES, emptySet()) ?: emptySet())
        val dev = deviceId(ctx)
        if (dev !in devices) {
            if (devices.size >= DEVICES_PER_CARD) return false to "该卡密绑定设备已达 $DEVICES_PER_CARD 台上限"
            devices += dev
        }
        p.edit().putString(K_CARD, codeNorm).putInt(K_EXPIRE, ymd).putStringSet(K_DEVICES, devices).apply()
        return true to "激活成功！有效期至 ${pretty(ymd)} $suffix"
    }

    /** 在线向服务器兑换：返回 Pair(ok,msg)；返回 null 表示网络/服务器不可达（交给离线兜底）。 */
    private fun tryServerRedeem(ctx: Context, code: String): Pair<Boolean, String>? {
        if (SERVER_BASE.contains("CHANGE_ME")) return null
        try {
            val dev = deviceId(ctx)
            val body = httpGet("$SERVER_BASE/redeem?card=${URLEncoder.encode(code, "UTF-8")}&device=${URLEncoder.encode(dev, "UTF-8")}", timeoutMs = 6000) ?: return null
            val j = JSONObject(body)
            return if (j.optBoolean("ok", false)) {
                val ymd = j.optInt("expire", 0)
                if (ymd <= 0) null
                else activateLocal(ctx, code, ymd, "")
            } else {
                false to j.optString("msg", "卡密无效")
            }
        } catch (e: Exception) {
            return null
        }
    }

    /** 到期续费：打开服务器续费页（带本机设备 ID）。 */
    fun openRenewPage(ctx: Context): Boolean {
        if (SERVER_BASE.contains("CHANGE_ME")) return false
        return try {
            val dev = deviceId(ctx)
            val i = Intent(Intent.ACTION_VIEW,
                Uri.parse("$SERVER_BASE/pay?device=$dev"))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
            true
        } catch (e: Exception) { false }
    }

    /** 支付下单结果：商家订单号 + 二维码内容 URL。 */
    data class PayOrder(val oid: String, val codeUrl: String)

    /** 创建下单。ref 为空时使用本机绑定码。失败返回 null。 */
    fun createPayOrder(ctx: Context, ref: String = ""): PayOrder? {
        if (SERVER_BASE.contains("CHANGE_ME")) return null
        try {
            val dev = deviceId(ctx)
            val r = if (ref.isBlank()) myRef(ctx) else ref
            val body = httpGet("$SERVER_BASE/pay/create?device=${URLEncoder.encode(dev, "UTF-8")}" +
                "&ref=${URLEncoder.encode(r, "UTF-8")}", timeoutMs = 10000) ?: return null
            val j = JSONObject(body)
            if (j.optBoolean("ok")) {
                val cu = j.optString("code_url"); if (cu.isNotBlank() && j.optString("oid").isNotBlank()) return PayOrder(j.getString("oid"), cu)
            }
        } catch (e: Exception) {}
        return null
    }

    /** 查询订单状态：服务器返回 "paid" 表示已付款。 */
    fun payStatus(oid: String): Boolean {
        return try {
            val body = httpGet("$SERVER_BASE/pay/status?oid=$oid", timeoutMs = 6000) ?: return false
            JSONObject(body).optString("status") == "paid"
        } catch (e: Exception) { false }
    }

    /** 下载支付二维码图片字节。 */
    fun downloadQr(oid: String): ByteArray? {
        return try {
            val conn = URL("$SERVER_BASE/wxpay/qr?oid=$oid").openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.inputStream.use { it.readBytes() }
        } catch (e: Exception) { null }
    }

    /** 后台查服务器当前有效期，有更晚的就覆盖本地。 */
    fun syncVipFromServer(ctx: Context, onDone: (() -> Unit)? = null) {
        if (SERVER_BASE.contains("CHANGE_ME")) { onDone?.invoke(); return }
        Thread {
            try {
                val dev = deviceId(ctx)
                val body = httpGet("$SERVER_BASE/vip?device=$dev", timeoutMs = 5000)
                if (body != null) {
                    val j = JSONObject(body)
                    val remote = j.optInt("expire", 0)
                    if (remote > 0 && remote > expireYmd(ctx)) {
                        sp(ctx).edit().putInt(K_EXPIRE, remote).apply()
                    }
                }
            } catch (_: Exception) {}
            if (onDone != null) Handler(Looper.getMainLooper()).post { onDone() }
        }.start()
    }

    // ===== 账号模式（用户名+密码）=====
    fun accountName(ctx: Context): String = sp(ctx).getString(K_ACC_USER, "") ?: ""
    private fun setAccountName(ctx: Context, u: String) { sp(ctx).edit().putString(K_ACC_USER, u).apply() }

    /** 绑定/登录账号（/vip/bind），密码加盐 SHA-256 后提交。onDone(ok,msg) 回主线程。 */
    fun bindAccount(ctx: Context, user: String, pwd: String, onDone: (Boolean, String) -> Unit) {
        if (SERVER_BASE.contains("CHANGE_ME")) { onDone(false, "未配置服务器"); return }
        Thread {
            var ok = false; var msg = "网络不通，请检查网络后重试"
            try {
                val h = MessageDigest.getInstance("SHA-256")
                    .digest(("PWD_SALT_PLACEHOLDER:" + pwd.trim()).toByteArray()).joinToString("") { "%02x".format(it) }
                val body = httpGetEnc("$SERVER_BASE/vip/bind?device=${URLEncoder.encode(deviceId(ctx), "UTF-8")}",
                    mapOf("user" to user.trim(), "pwd" to h), timeoutMs = 8000) ?: ""
                val j = JSONObject(body)
                ok = j.optBoolean("ok"); msg = j.optString("msg", "操作失败")
                if (ok) {
                    setAccountName(ctx, user.trim())
                    val rem = j.optInt("expire", 0)
                    if (rem > 0) sp(ctx).edit().putInt(K_EXPIRE, rem).apply()
                }
            } catch (_: Exception) {}
            Handler(Looper.getMainLooper()).post { onDone(ok, msg) }
        }.start()
    }

    /** 商户单号找回会员到本机。onDone(ok,msg) 回主线程。 */
    fun restoreVip(ctx: Context, order: String, onDone: (Boolean, String) -> Unit) {
        if (SERVER_BASE.contains("CHANGE_ME")) { onDone(false, "未配置服务器"); return }
        Thread {
            var ok = false; var msg = "网络不通，请检查网络后重试"
            try {
                val body = httpGetEnc("$SERVER_BASE/vip/restore",
                    mapOf("order" to order.trim(), "device" to deviceId(ctx)), timeoutMs = 8000) ?: ""
                val j = JSONObject(body)
                ok = j.optBoolean("ok"); msg = j.optString("msg", if (ok) "找回成功" else "找回失败，请核对商户单号")
                if (ok) {
                    val exp = j.optInt("expire", 0)
                    if (exp > 0) sp(ctx).edit().putInt(K_EXPIRE, exp).apply()
                    msg = "找回成功！会员有效期至 " + pretty(exp)
                }
            } catch (_: Exception) {}
            Handler(Looper.getMainLooper()).post { onDone(ok, msg) }
        }.start()
    }

    // ===== 手机号+验证码 登录 =====

    /** 发短信验证码。返回 SmsSent(ok,msg,devCode)；devCode 仅在服务端返回 dev 标记时带回。 */
    data class SmsSent(val ok: Boolean, val msg: String, val devCode: String)
    fun smsSend(ctx: Context, phone: String): SmsSent {
        if (SERVER_BASE.contains("CHANGE_ME")) return SmsSent(false, "服务端未配置", "")
        return try {
            val body = httpGetEnc("$SERVER_BASE/sms/send",
                mapOf("phone" to phone.trim()), timeoutMs = 10000) ?: ""
            val j = JSONObject(body)
            SmsSent(j.optBoolean("ok", false), j.optString("msg", ""), if (j.optBoolean("dev", false)) j.optString("code", "") else "")
        } catch (_: Exception) { SmsSent(false, "网络不通，稍后再试", "") }
    }
    /** 手机号+验证码登录：成功后同步会员有效期并记下手机号。onDone(ok,msg) 回主线程。 */
    fun smsLogin(ctx: Context, phone: String, code: String, onDone: (Boolean, String) -> Unit) {
        if (SERVER_BASE.contains("CHANGE_ME")) { onDone(false, "未配置服务器"); return }
        Thread {
            var ok = false; var msg = "网络不通，请检查网络后重试"
            try {
                val body = httpGetEnc("$SERVER_BASE/sms/login", mapOf(
                        "phone" to phone.trim(), "code" to code.trim(), "device" to deviceId(ctx)),
                        timeoutMs = 10000) ?: ""
                val j = JSONObject(body)
                ok = j.optBoolean("ok"); msg = j.optString("msg", if (ok) "登录成功" else "登录失败")
                if (ok) {
                    val exp = j.optInt("expire", 0)
                    if (exp > 0) sp(ctx).edit().putInt(K_EXPIRE, exp).apply()
                    sp(ctx).edit().putString("member_phone", phone.trim()).apply()
                    // 登录同步的年级只用于补"未选"的情况，不覆盖孩子自己选的年级
                    val g = j.optInt("grade", 0)
                    if (g in 1..6 && QuestionStore.effectiveGrade(ctx) == 0) QuestionStore.setGrade(ctx, g)
                }
            } catch (_: Exception) {}
            Handler(Looper.getMainLooper()).post { onDone(ok, msg) }
        }.start()
    }
    fun boundPhone(ctx: Context): String = sp(ctx).getString("member_phone", "") ?: ""

    /** 请求服务端删除本机数据。onDone(ok,msg) 回主线程。 */
    fun deleteServerData(ctx: Context, onDone: (Boolean, String) -> Unit) {
        if (SERVER_BASE.contains("CHANGE_ME")) { onDone(false, "未配置服务器"); return }
        Thread {
            var ok = false; var msg = "网络不通，请检查网络后重试"
            try {
                val body = httpGetEnc("$SERVER_BASE/privacy/delete",
                    mapOf("device" to deviceId(ctx)), timeoutMs = 8000) ?: ""
                val j = JSONObject(body)
                ok = j.optBoolean("ok"); msg = j.optString("msg", if (ok) "已删除" else "删除失败")
            } catch (_: Exception) {}
            Handler(Looper.getMainLooper()).post { onDone(ok, msg) }
        }.start()
    }

    /** 提交意见反馈（带年级+设备）。返回 null=成功，否则错误文案。 */
    fun sendFeedback(ctx: Context, text: String): String? {
        if (text.isBlank()) return "内容不能为空"
        if (SERVER_BASE.contains("CHANGE_ME")) return "服务暂不可用"
        return try {
            val body = httpGet("$SERVER_BASE/feedback?device=${URLEncoder.encode(deviceId(ctx), "UTF-8")}" +
                "&grade=${QuestionStore.effectiveGrade(ctx)}&text=${URLEncoder.encode(text.take(500), "UTF-8")}", timeoutMs = 8000)
                ?: return "网络不通，稍后再试"
            if (JSONObject(body).optBoolean("ok", false)) null else "提交失败，稍后再试"
        } catch (_: Exception) { "网络不通，稍后再试" }
    }

    /**
     * 我的反馈：拉取本机历史留言及回复。
     * 返回 List<Triple<time, text, reply>>，reply 为空串表示尚未回复。
     */
    fun myFeedback(ctx: Context): List<Triple<String, String, String>> {
        if (SERVER_BASE.contains("CHANGE_ME")) return emptyList()
        return try {
            val body = httpGet("$SERVER_BASE/feedback/my?device=${URLEncoder.encode(deviceId(ctx), "UTF-8")}", timeoutMs = 6000) ?: return emptyList()
            val arr = JSONArray(body)
            val out = ArrayList<Triple<String, String, String>>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(Triple(o.optString("time", ""), o.optString("text", ""), o.optString("reply", "")))
            }
            out
        } catch (e: Exception) { emptyList() }
    }

    /**
     * 静默心跳上报：年级、今日答题数、会员、版本、用时与守护设置等；
     * 顺带同步家长看板码/锁定状态、服务器时间校验、假日日历与守护词库。异常一律静默。
     */
    fun heartbeat(ctx: Context, answeredToday: Int = 0, active: Boolean = false) {
        if (SERVER_BASE.contains("CHANGE_ME")) return
        // 后台线程上报（不阻塞调用方）
        Thread {
            try {
                val dev = deviceId(ctx)
                val g = QuestionStore.effectiveGrade(ctx)
                val versionName: String = try {
                    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
                } catch (e: Exception) { "" }
                // 今日已用分钟数与每日限额
                val usedMin = (LocalStore.getTodayUsedMs(ctx) / 60_000L).toInt()
                val limitMin = LocalStore.getDailyLimitMinutes(ctx)
                var appsStr = ""
                try {
                    // apps = 今日用过的前 4 个应用：应用标签|分钟数
                    appsStr = AppUsageDao.todayTopLabels(ctx, 4)
                        .joinToString(",") { "${it.first}|${it.second / 60000L}" }
                } catch (e: Exception) { /* 取不到时留空 */ }
                val r = httpGet("$SERVER_BASE/heartbeat?device=${URLEncoder.encode(dev, "UTF-8")}" +
                    "&grade=$g&answered=$answeredToday&vip=${if (isMember(ctx)) 1 else 0}" +
                    "&ver=${URLEncoder.encode(versionName, "UTF-8")}" +
                    "&act=${if (active) 1 else 0}" +
                    "&used=$usedMin&limit=$limitMin" +
                    "&acc=${if (isAccessibilityOn(ctx)) 1 else 0}&accdown=${LocalStore.accDownCount(ctx)}" +
                    "&wrong=${QuizLog.wrongPool(ctx).size}&paused=${if (LocalStore.isPaused(ctx)) 1 else 0}" +
                    "&curfew=${if (LocalStore.isCurfewOn(ctx)) 1 else 0}" +
                    "&limwk=${LocalStore.getWeekdayDailyLimitMinutes(ctx)}" +
                    "&limhol=${LocalStore.getWeekendDailyLimitMinutes(ctx)}" +
                    "&hol=${if (LocalStore.isHolidayToday(ctx)) 1 else 0}" +
                    "&ses=${LocalStore.getLimitMinutes(ctx)}" +
                    "&rest=${LocalStore.getRestMinutes(ctx)}" +
                    "&cfw=${if (LocalStore.isCurfewOn(ctx)) 1 else 0}" +
                    "&cfs=${LocalStore.getCurfewStartHour(ctx)}" +
                    "&cfe=${LocalStore.getCurfewEndHour(ctx)}" +
                    "&apps=${URLEncoder.encode(appsStr, "UTF-8")}" +
                    "&adm=${if (BootGuard.adminActive(ctx)) 1 else 0}" +
                    "&tamper=${if (LocalStore.timeTampered(ctx)) 1 else 0}",
                    timeoutMs = 8000)
                    if (r != null) {
                        // 家长看板码与锁定状态：看板码仅在非空且变化时保存，不用空值覆盖已有的码
                        try {
                            val o = JSONObject(r)
                            val pc = o.optString("pcode", "")
                            if (pc.isNotBlank() && pc != LocalStore.parentCode(ctx)) LocalStore.setParentCode(ctx, pc)
                            LocalStore.setBoardLocked(ctx, o.optBoolean("locked", false))
                            // 防改时间：服务端时间戳（秒）与本机时间对比。
                            // offset = 服务器 now - 本机 now：> 2 小时说明本机时间被调慢 → 置篡改标记并通知。
                            val ts = o.optLong("ts", 0L)
                            if (ts > 0L) {
                                val offset = ts * 1000 - System.currentTimeMillis()
                                if (offset > 2 * 3600_000L) {
                                    if (!LocalStore.timeTampered(ctx)) { LocalStore.setTimeTampered(ctx, true); GuardNotifier.notifyTimeTampered(ctx) }
                                } else if (offset > -10 * 60_000L) {
                                    // 时间基本一致时解除篡改标记
                                    LocalStore.setTimeTampered(ctx, false)
                                }
                            }
                        } catch (_: Exception) {}
                    }
                    // 假日/调休日历：服务端版本号变了才保存
                    try {
                        val cr = httpGet("$SERVER_BASE/holidaycal", timeoutMs = 6000)
                        if (cr != null) {
                            val cj = JSONObject(cr); val v = cj.optInt("ver", -1)
                            if (v >= 0 && v != LocalStore.holidayCalVer(ctx)) LocalStore.setHolidayCal(ctx, cr, v)
                        }
                    } catch (_: Exception) {}
                    // 守护词库：同理按版本号更新
                    val gr = httpGet("$SERVER_BASE/config", timeoutMs = 6000)
                    if (gr != null) {
                        val v = JSONObject(gr).optInt("ver", 0)
                        // 只在"有效版本"且变化时才保存，不用版本 0 的空配置覆盖已有词库
                        if (v > 0 && v != LocalStore.guardKwVer(ctx)) LocalStore.setGuardKw(ctx, gr, v)
                    }
            } catch (e: Exception) { /* 静默，不影响使用 */ }
        }.start()
    }

    /** 本应用的无障碍服务当前是否在系统设置中开启。 */
    private fun isAccessibilityOn(ctx: Context): Boolean {
        return try {
            val svc = "${ctx.packageName}/com.melbetix.kidsguard.service.AppWatcherService"
            val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            enabled.split(':').any { it.equals(svc, ignoreCase = true) }
        } catch (e: Exception) { false }
    }

    /**
     * 查服务器远程指令。
     * 返回 RemoteCmd(cmd, min)，无指令或不通返回 null。
     */
    data class RemoteCmd(val cmd: String, val min: Int)
    fun pollCommand(ctx: Context): RemoteCmd? {
        if (SERVER_BASE.contains("CHANGE_ME")) return null
        return try {
            val body = httpGet("$SERVER_BASE/device/cmd?device=${URLEncoder.encode(deviceId(ctx), "UTF-8")}",
                timeoutMs = 5000) ?: return null
            val o = JSONObject(body)
            val cmd = o.optString("cmd", "")
            if (cmd.isBlank()) null else RemoteCmd(cmd, o.optInt("min", 0))
        } catch (e: Exception) { null }
    }

    /**
     * 家长端设/改看板密码。
     * 返回 (成功, 给家长看的文字反馈)。
     */
    fun setBoardPwd(ctx: Context, newPwd: String): Pair<Boolean, String> {
        if (SERVER_BASE.contains("CHANGE_ME")) return false to "还没配置服务器"
        return try {
            val r = httpGetEnc("$SERVER_BASE/parent/api/setpwd?device=${URLEncoder.encode(deviceId(ctx), "UTF-8")}",
                mapOf("key" to BOARD_API_KEY, "new" to newPwd), 8000) ?: return false to "网络不通，稍后再试"
            val j = JSONObject(r)
            if (j.optBoolean("ok")) {
                val locked = j.optBoolean("locked")
                LocalStore.setBoardLocked(ctx, locked)
                true to (if (locked) "看板已上锁" else "看板锁已取消")
            } else when (j.optString("msg")) {
                "device" -> false to "这台手机还没联网过，先用一次网络再设"
                "pwd" -> false to "密码要 4-8 位数字"
                else -> false to "设置失败，稍后再试"
            }
        } catch (e: Exception) { false to "网络不通，稍后再试" }
    }

    /** 版本检查：从服务器读取最新版本信息。 */
    data class UpdateInfo(val versionName: String, val versionCode: Int, val apkUrl: String, val note: String)
    fun checkUpdate(): UpdateInfo? {
        if (SERVER_BASE.contains("CHANGE_ME")) return null
        return try {
            val body = httpGet("$SERVER_BASE/version", timeoutMs = 5000) ?: return null
            val j = JSONObject(body)
            UpdateInfo(j.optString("versionName", ""), j.optInt("versionCode", 0),
                j.optString("apkUrl", ""), j.optString("note", ""))
        } catch (e: Exception) { null }
    }

    /** 简单 GET 请求，返回响应文本；非 200 或异常返回 null。
     *  满足条件时先走固定证书的 IP 直连通道，无响应再回落普通请求。 */
    private fun httpGet(url: String, timeoutMs: Int): String? {
        if (url.startsWith("http://") && url.startsWith(SERVER_BASE) && !url.contains("/apk")) {
            val pin = Sec.pinned()
            if (pin != null) {
                val viaIp = "$PINNED_BASE${url.substring(SERVER_BASE.length)}"
                val pinned = httpGetRaw(viaIp, timeoutMs, pin)
                if (pinned != null) return pinned
            }
        }
        return httpGetRaw(url, timeoutMs, null)
    }

    /** 带加密参数的 GET：params 经 Sec.encParams 加密后以 enc 参数附加到 URL。 */
    fun httpGetEnc(url: String, params: Map<String, String>, timeoutMs: Int): String? {
        val enc = Sec.encParams(params)
        val sep = if (url.contains('?')) "&" else "?"
        return httpGet(url + sep + "enc=" + URLEncoder.encode(enc, "UTF-8"), timeoutMs)
    }

    /** GET 的实际实现。pin=固定证书的 SSLContext：用它校验证书并跳过主机名核对（IP 直连时主机名对不上）；
     *  null=按系统默认方式校验。 */
    private fun httpGetRaw(
        url: String, timeoutMs: Int, pin: Pair<SSLContext, X509TrustManager>?
    ): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.requestMethod = "GET"
            if (pin != null && url.startsWith("https")) {
                (conn as? HttpsURLConnection)?.let {
                    it.sslSocketFactory = pin.first.socketFactory   // 只信固定的证书
                    it.hostnameVerifier = HostnameVerifier { _, _ -> true }  // 主机名由证书链+固定证书保证
                }
            }
            if (conn.responseCode != 200) null
            else BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        } catch (e: Exception) { null } finally { conn?.disconnect() }
    }
}
