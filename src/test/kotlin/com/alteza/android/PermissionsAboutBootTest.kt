/*
 * Tests PermissionsActivity, AboutActivity and BootReceiver under Robolectric. For the permission
 * screen, dialog() pops and checks the request the activity started. answer() feeds back a
 * granted, denied or interrupted result in the form the platform delivers it. startedMainActivity
 * drains every started intent to see whether MainActivity was among them. The About test checks
 * the screen's texts and the Uris its links open. The boot tests send the boot broadcast and
 * inspect the started service and its foreground notification id, and they list the cases where
 * nothing is started. RobolectricHost.allowNotifications grants the notification permission where
 * a test needs it.
 */
package com.alteza.android

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.PermissionChecks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** PermissionsActivity, AboutActivity and BootReceiver, on API 35 (notifications, no storage). */
@RunWith(AndroidJUnit4::class)
class PermissionsAboutBootTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so every use reads RobolectricHost.app at call time.
     */
    private val app get() = RobolectricHost.app
    private val notifications = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

    /** The system permission dialog the activity opened for POST_NOTIFICATIONS, with code 100. */
    private fun ActivityScenario<PermissionsActivity>.dialog(): Intent {
        // onActivity runs its block on the main thread and returns nothing useful, so the intent
        // is carried out through this variable.
        var dialog: Intent? = null
        onActivity {
            dialog = shadowOf(it).nextStartedActivityForResult.intent
            // The action string is the platform's permission request action. The checks that
            // follow require request code 100 and POST_NOTIFICATIONS as the only permission asked
            // for.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", dialog!!.action)
            assertEquals(100, shadowOf(it).lastRequestedPermission.requestCode)
            assertEquals(notifications.toList(), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
        return dialog!!
    }

    /** The dialog's answer as Android delivers it; null results: the request was interrupted. */
    private fun ActivityScenario<PermissionsActivity>.answer(dialog: Intent, result: Int?) = onActivity {
        // The names and results arrays line up by index, one entry each. A null result leaves data
        // null, and the reply is then sent as RESULT_CANCELED with no data.
        val data = result?.let {
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", notifications)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(it))
        }
        shadowOf(it).receiveResult(dialog, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    private fun startedMainActivity(): Boolean {
        var started = false
        // nextStartedActivity pops one intent and returns null once the queue is empty. The loop
        // therefore drains everything, so the next call starts from an empty queue. Once
        // MainActivity has been seen, started stays true; for example, the queue [other,
        // MainActivity] gives true.
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return started
            started = started || intent.component == ComponentName(app, MainActivity::class.java)
        }
    }

    @Test
    fun permissionsWithNotificationsDeniedShowsTheScreenAndAsksUntilAllowed() {
        assertTrue(PermissionChecks.isMissingPermissions(app, false, true))
        assertFalse(PermissionChecks.isMissingPermissions(app, true, false))
        ActivityScenario.launch(PermissionsActivity::class.java).use { scenario ->
            compose.onNodeWithText("Notification access required").assertExists()
            // A denial keeps the screen up and must not move on to MainActivity.
            scenario.answer(scenario.dialog(), PackageManager.PERMISSION_DENIED)
            compose.onNodeWithText("Notification access required").assertExists()
            assertFalse(startedMainActivity())

            // Tapping Allow must open a second request with the same code and permission, which
            // dialog() checks.
            compose.onNodeWithText("Allow").performClick()
            val again = scenario.dialog()
            // The grant is made before the answer arrives, so the activity's own permission check
            // sees it as granted.
            RobolectricHost.allowNotifications()
            scenario.answer(again, PackageManager.PERMISSION_GRANTED)
            assertTrue(startedMainActivity())
        }
    }

    @Test
    fun permissionsInterruptedRequestIsNoGrant() {
        ActivityScenario.launch(PermissionsActivity::class.java).use { scenario ->
            scenario.answer(scenario.dialog(), null)
            // An interrupted request leaves the activity resumed on its screen, not finished.
            assertEquals(Lifecycle.State.RESUMED, scenario.state)
            assertFalse(startedMainActivity())
        }
    }

    @Test
    fun permissionsGrantedGoesOnToMainActivityOrBackToTheCaller() {
        RobolectricHost.allowNotifications()
        ActivityScenario.launch(PermissionsActivity::class.java).use {
            // With the permission already granted, the activity finishes during launch and starts
            // MainActivity.
            assertEquals(Lifecycle.State.DESTROYED, it.state)
            assertTrue(startedMainActivity())
        }
        // With EXTRA_RETURN_TO_CALLER set, it still finishes at once but starts nothing.
        val toCaller = Intent(app, PermissionsActivity::class.java).putExtra(PermissionsActivity.EXTRA_RETURN_TO_CALLER, true)
        ActivityScenario.launch<PermissionsActivity>(toCaller).use {
            assertEquals(Lifecycle.State.DESTROYED, it.state)
            assertFalse(startedMainActivity())
        }
    }

    @Test
    fun aboutShowsItsTextsAndOpensTheAppsLinks() {
        ActivityScenario.launch(AboutActivity::class.java).use { scenario ->
            scenario.onActivity {
                // The About screen's texts, in the order they are laid out, including the version
                // line.
                assertEquals(listOf("Alteza", "Version 2.0.12", "Trouble finding nearby devices?", "Privacy Policy"),
                    RobolectricHost.screenTexts(it.window.decorView))
            }
            compose.onNodeWithText("Privacy Policy").performClick()
            // Each link is opened as a started activity, and the check compares its data Uri.
            assertEquals(Uri.parse("https://www.beamly.example/privacy"), shadowOf(app).nextStartedActivity.data)
            compose.onNodeWithText("Trouble finding nearby devices?").performClick()
            assertEquals(Uri.parse("https://www.beamly.example/help"), shadowOf(app).nextStartedActivity.data)
        }
    }

    @Test
    fun bootStartsTheServiceWhichGoesToTheForegroundAtOnce() {
        // Without this grant the receiver starts nothing, as the last test shows.
        RobolectricHost.allowNotifications()
        // Sent as a broadcast, so it goes through the registered receiver; idling delivers it.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        RobolectricHost.idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, AltezaService::class.java), started.component)

        // Only onCreate runs here, so the service enters the foreground during creation, with
        // notification id 10.
        val service = Robolectric.buildService(AltezaService::class.java, started).create()
        val shadow = shadowOf(service.get())
        assertEquals(10, shadow.lastForegroundNotificationId)
        // It leaves the foreground 50 ms later from a coroutine: let that happen inside this test,
        // as an exception after it would reach the app's crash handler, which ends the JVM.
        val deadline = System.currentTimeMillis() + 5_000
        while (!shadow.isForegroundStopped && System.currentTimeMillis() < deadline) Thread.sleep(10)
        service.destroy()
    }

    @Test
    fun bootStartsNothingOnAnotherActionWithTheSettingOffOrWithoutPermission() {
        // Calls onReceive directly. Without the notification permission, nothing is started.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull("notifications not allowed", shadowOf(app).nextStartedService)
        RobolectricHost.allowNotifications()
        // Even with the permission, a package-replaced action starts nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNull(shadowOf(app).nextStartedService)
        // commit() writes at once, so the next onReceive already sees the setting turned off.
        app.getSharedPreferences("alteza_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("keep_visible_in_background", false).commit()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
    }
}
