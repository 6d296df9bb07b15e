/*
 * Runs MemberStore, the stores and AutoUpdater against the local server that StandIn starts before
 * each test. It covers migration codes, SMS login, feedback, the board password, the heartbeat
 * with its clock check, billing, card redemption and update downloads. Calls that report through a
 * callback are awaited with waitFor, which keeps idling the main looper. The server process and
 * its data folder are shared by the whole JVM, so tests that change the server clock or its APK
 * put them back in finally.
 */
package com.melbetix.kidsguard.data

import android.app.NotificationManager
import android.content.Intent
import com.melbetix.kidsguard.StandIn
import com.melbetix.kidsguard.admin.AutoUpdater
import com.melbetix.kidsguard.app
import com.melbetix.kidsguard.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    /**
     * Returns at once when the server is already up from an earlier test.
     */
    @Before fun server() = StandIn.start()

    @Test fun exportThenImportRestoresGradeBooksAndLimit() {
        // grade 2 set two school years ago, so the child is in grade 4 now
        QuestionStore.setGrade(app, 2)
        val bank = app.getSharedPreferences("kidsguard_bank", 0)
        // grade_year is the school year the grade was set in; moving it back two gives an
        // effective grade of 2 + 2 = 4 after import.
        bank.edit().putInt("grade_year", QuestionStore.getGradeYear(app) - 2).apply()
        QuestionStore.setBookVersions(app, mapOf("数学" to "北师大版"))
        LocalStore.setDailyLimitMinutes(app, 90)
        // a rest day with the weekend split on: the weekday total still moves
        LocalStore.setHolidayCal(app, "{\"holidays\":[\"${LocalStore.todayKey()}\"]}", 1)
        // The 240-minute weekend limit differs from the 90 checked after import, so that check
        // shows the weekday value was carried.
        LocalStore.setWeekendSplit(app, true); LocalStore.setWeekendDailyLimitMinutes(app, 240)
        val member = app.getSharedPreferences("kidsguard_member", 0)
        member.edit().putInt("expire_ymd", 20301231).apply() // paid, set by the test alone
        // On failure the second value is the error text, which becomes the assertion message on
        // the next line.
        val (ok, code) = MemberStore.exportMigrateCode(app)
        assertTrue(code, ok)
        // Membership, grade, books and limit are reset, so only the import can bring the old
        // values back.
        member.edit().clear().apply()
        QuestionStore.setGrade(app, 1); QuestionStore.setBookVersions(app, emptyMap()); LocalStore.setDailyLimitMinutes(app, 30)
        // A lowercased code is accepted and returns true with an empty message.
        assertEquals(true to "", MemberStore.importMigrateCode(app, code.lowercase()))
        assertEquals(4, QuestionStore.effectiveGrade(app))
        assertEquals(mapOf("数学" to "北师大版"), QuestionStore.bookVersionMap(app))
        assertEquals(90, LocalStore.getWeekdayDailyLimitMinutes(app))
        // Paid membership is not carried by the code, and an unknown code is refused.
        assertFalse(MemberStore.isMember(app))
        assertFalse(MemberStore.importMigrateCode(app, "AAAAAAAA").first)
    }

    @Test fun smsLoginNeedsTheCodeTheServerMade() {
        // The server returns its six-digit code as devCode, so the test can log in without a
        // phone.
        val sent = MemberStore.smsSend(app, "13800138000")
        assertTrue(sent.ok)
        assertEquals(6, sent.devCode.length)
        var result: Pair<Boolean, String>? = null
        // Picks a code that surely differs from the real one: "000000", or "111111" when the real
        // code is "000000".
        MemberStore.smsLogin(app, "13800138000", "000000".takeIf { it != sent.devCode } ?: "111111") { ok, msg -> result = ok to msg }
        waitFor("the wrong login") { result != null }
        assertFalse(result!!.first)
        // A failed login binds no phone.
        assertEquals("", MemberStore.boundPhone(app))
        result = null
        MemberStore.smsLogin(app, "13800138000", sent.devCode) { ok, msg -> result = ok to msg }
        waitFor("the login") { result != null }
        assertTrue(result!!.first)
        assertEquals("13800138000", MemberStore.boundPhone(app))
    }

    @Test fun feedbackSentShowsInMyFeedback() {
        // null means the feedback was sent; a blank text comes back with an error message.
        assertNull(MemberStore.sendFeedback(app, "题目太难了"))
        assertTrue(MemberStore.myFeedback(app).any { it.second == "题目太难了" && it.third == "" })
        assertEquals("内容不能为空", MemberStore.sendFeedback(app, " "))
    }

    @Test fun boardPasswordLocksWithFourToEightDigitsOnly() {
        // The device is claimed first; two and nine digits are refused with the same message and
        // leave the board unlocked.
        MemberStore.claimDevice(app)
        assertEquals(false to "密码要 4-8 位数字", MemberStore.setBoardPwd(app, "12"))
        assertEquals(false to "密码要 4-8 位数字", MemberStore.setBoardPwd(app, "123456789"))
        assertFalse(LocalStore.isBoardLocked(app))
        assertEquals(true to "看板已上锁", MemberStore.setBoardPwd(app, "123456"))
        assertTrue(LocalStore.isBoardLocked(app))
    }

    @Test fun heartbeatStoresTheParentCodeAndCatchesAServerClockAhead() {
        LocalStore.setGuardKw(app, """{"ver":1,"keywords":["本机"]}""", 1)
        // The server clock is set 10800 s, i.e. three hours, ahead; finally puts it back so later
        // tests see the real time.
        StandIn.get("/operator/clock?offset=10800")
        try {
            MemberStore.heartbeat(app, 3, true)
            // Waits until calendar version 1 has arrived, then gives the rest of the heartbeat's
            // work half a second more.
            waitFor("the calendar") { LocalStore.holidayCalVer(app) == 1 }
            Thread.sleep(500)
        } finally { StandIn.get("/operator/clock?offset=0") }
        // After the heartbeat a six-character parent code is stored, the server clock ahead is
        // flagged as tampering with a single notification, and the calendar includes terms.
        assertEquals(6, LocalStore.parentCode(app).length)
        assertTrue(LocalStore.timeTampered(app))
        assertEquals("手机时间被改过", shadowOf(app.getSystemService(NotificationManager::class.java))
            .allNotifications.single().extras.getString("android.title"))
        assertTrue(LocalStore.getHolidayCal(app).contains("\"terms\""))
        // Keywords already at version 1 stay as they were.
        assertEquals("""{"ver":1,"keywords":["本机"]}""", LocalStore.getGuardKw(app))
    }

    @Test fun billingStaysUnpaidAndRestoreIsRefused() {
        val order = MemberStore.createPayOrder(app)!!
        // A new order is reported as unpaid.
        assertFalse(MemberStore.payStatus(order.oid))
        // Bytes 1 to 3 of the PNG signature are the ASCII letters PNG.
        assertEquals("PNG", String(MemberStore.downloadQr(order.oid)!!.copyOfRange(1, 4)))
        var result: Pair<Boolean, String>? = null
        // Restoring from an unpaid order fails, and a VIP sync afterwards leaves the device
        // without membership.
        MemberStore.restoreVip(app, order.oid) { ok, msg -> result = ok to msg }
        waitFor("the restore") { result != null }
        assertFalse(result!!.first)
        var synced = false
        MemberStore.syncVipFromServer(app) { synced = true }
        waitFor("the VIP sync") { synced }
        assertFalse(MemberStore.isMember(app))
    }

    @Test fun aMalformedCardIsRefusedBeforeAnyRequest() {
        // The card is refused by its format with the retype message, and no membership is granted.
        assertEquals(false to "卡密无效，请核对后重输", MemberStore.redeem(app, "KF68-ABCDEFGH-20271231"))
        assertFalse(MemberStore.isMember(app))
    }

    @Test fun autoUpdaterInstallsANewerApkThroughTheFileProvider() {
        // The server offers versionCode 2.
        assertEquals(2, MemberStore.checkUpdate()!!.versionCode)
        // Installs are allowed, so the updater can hand the APK to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AutoUpdater.checkAndInstall(app)
        // peek keeps the intent queued, so the next line can still take it.
        waitFor("the installer") { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK is exposed through the FileProvider under the apk_ext path with a file name
        // carrying version 1.1.
        assertEquals("content://com.melbetix.kidsguard.fileprovider/apk_ext/kidsguard-update-1.1.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test fun autoUpdaterDeletesADownloadThatFailsTheChecks() {
        val served = File(StandIn.data, "kidsguard.apk")
        val good = served.readBytes()
        // The served APK is replaced by 4096 zero bytes so the download fails the updater's
        // checks; finally restores the real bytes for later tests.
        served.writeBytes(ByteArray(4096))
        try {
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            AutoUpdater.checkAndInstall(app)
            val dir = File(app.getExternalFilesDir(null), "apk")
            // Waits until the apk folder exists, then allows 1.5 s of real time for the download
            // and checks to finish.
            waitFor("the download") { dir.isDirectory }
            Thread.sleep(1_500)
            // The failed file is deleted and no installer is started.
            assertEquals(0, dir.listFiles()!!.size)
            assertNull(shadowOf(app).nextStartedActivity)
        } finally { served.writeBytes(good) }
    }
}
