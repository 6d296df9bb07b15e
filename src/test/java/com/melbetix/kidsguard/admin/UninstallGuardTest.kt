/*
 * Tests the uninstall guard. GuardCheckActivity opened for the admin reason asks for the parent
 * password in a dialog. A wrong password keeps device admin active, the right one opens an
 * uninstall window and removes the admin, and three wrong tries lock the check.
 * UninstallGuardReceiver brings MainActivity back on a disable request unless a window is open,
 * and posts a notice when disabled. Each test starts with parent password 2468 and the receiver
 * set as active admin in the shadowed DevicePolicyManager.
 */
package com.melbetix.kidsguard.admin

import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.widget.EditText
import com.melbetix.kidsguard.app
import com.melbetix.kidsguard.byText
import com.melbetix.kidsguard.data.LocalStore
import com.melbetix.kidsguard.tree
import com.melbetix.kidsguard.ui.GuardCheckActivity
import com.melbetix.kidsguard.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UninstallGuardTest {
    /**
     * The receiver component whose admin state the tests set and check.
     */
    private val admin = ComponentName(app, UninstallGuardReceiver::class.java)
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)!!

    @Before fun setUp() {
        LocalStore.setParentPwd(app, "2468")
        shadowOf(dpm).setActiveAdmin(admin)
    }

    /**
     * setup() runs create, start and resume, so the password dialog is already showing when this
     * returns.
     */
    private fun open(): GuardCheckActivity = Robolectric.buildActivity(GuardCheckActivity::class.java,
        Intent(app, GuardCheckActivity::class.java).putExtra(GuardCheckActivity.EXTRA_REASON, GuardCheckActivity.R_ADMIN)).setup().get()

    private fun tryPassword(pwd: String) {
        // Uses the latest dialog shown, types into its first EditText and clicks the confirm text,
        // which must match exactly.
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        root.tree().filterIsInstance<EditText>().first().setText(pwd)
        root.byText("确认，允许这一次").performClick()
    }

    @Test fun wrongPasswordKeepsProtectionAndTheRightOneOpensTheWindow() {
        val act = open()
        tryPassword("1111")
        // 0 seconds left means no uninstall window is open.
        assertEquals(0, LocalStore.uninstallWindowLeftSec(app))
        assertTrue(dpm.isAdminActive(admin))
        assertFalse(act.isFinishing)
        tryPassword("2468")
        // A window of about 600 s, i.e. ten minutes; the range allows a few seconds to pass, e.g.
        // 598 after two.
        assertTrue(LocalStore.uninstallWindowLeftSec(app) in 590..600)
        // The right password removes the admin and closes the check.
        assertFalse(dpm.isAdminActive(admin))
        assertTrue(act.isFinishing)
    }

    @Test fun threeWrongTriesLockTheCheck() {
        open()
        repeat(3) { tryPassword("0000") }
        // The third wrong try starts a lockout, and its toast says to try again after some
        // seconds.
        assertTrue(LocalStore.pwdLockLeftSec(app) > 0)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("秒后再试"))
        // During the lockout even the right password opens no window and leaves the admin active.
        tryPassword("2468")
        assertEquals(0, LocalStore.uninstallWindowLeftSec(app))
        assertTrue(dpm.isAdminActive(admin))
    }

    @Test fun disableRequestBringsTheAppBackAndDisablingPostsTheNotice() {
        val receiver = UninstallGuardReceiver()
        // With no window open, the request starts MainActivity with from_uninstall_guard set to
        // true.
        receiver.onDisableRequested(app, Intent())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("from_uninstall_guard", false))
        // With a window open, the same request starts nothing.
        LocalStore.setUninstallWindow(app, 10)
        receiver.onDisableRequested(app, Intent())
        assertNull(shadowOf(app).nextStartedActivity)

        // Before any onDisabled the label reads "never disabled"; afterwards it changes and
        // exactly one notification is posted.
        assertEquals("从未被停用", GuardNotifier.lastDisabledLabel(app))
        receiver.onDisabled(app, Intent())
        assertNotEquals("从未被停用", GuardNotifier.lastDisabledLabel(app))
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }
}
