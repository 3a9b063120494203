/*
 * Launches MainActivity twice with a bound AltezaService. Without the notification permission, the
 * activity shows the access prompt. Once the permission is granted, a fresh launch shows the home
 * screen's getting-started texts. The permission is granted between the two launches, so the
 * second activity has it from its start.
 */
package com.alteza.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsOnTheHomeScreenOnceNotificationsAreAllowed() {
        RobolectricHost.serveAltezaService()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Notification access required").assertExists()
        }
        RobolectricHost.allowNotifications()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Get started with Beamly").assertExists()
            compose.onNodeWithText("Start Beamly on your Mac").assertExists()
            compose.onNodeWithText("Both devices need to be on the same Wi-Fi or Hotspot").assertExists()
        }
    }
}
