/*
 * Drives OnboardingActivity through its Compose screens, with an empty compose rule bound to each
 * ActivityScenario launch. pickPicture moves from Welcome to the picker step and answers the
 * activity's GET_CONTENT request with a fixed content Uri through Robolectric's shadow. The tests
 * check three things. First, the share hand-off to DeepLinkActivity and the completion flag read
 * from shared preferences on resume. Second, the Wi-Fi step driven by the activity's registered
 * NetworkChangeCallback. Third, that the step and the picture survive recreation.
 */
package com.alteza.android

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.NetworkChangeCallback
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class OnboardingActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The Uri is never resolved, only compared, so no media row has to exist.
     */
    private val picture = Uri.parse("content://media/external/images/media/7")

    /** From Welcome, picks [picture] through the activity's launcher, as the system picker would. */
    private fun pickPicture(scenario: ActivityScenario<OnboardingActivity>) {
        compose.onNodeWithText("Get started").performClick()
        compose.onNodeWithText("Choose a picture").performClick()
        scenario.onActivity {
            // This pops the recorded request. Checking its action and type shows that the launcher
            // asks for an image of any subtype.
            val request = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT to "image/*", request.action to request.type)
            // Delivers RESULT_OK with the picture as data to the same request, just as a picker's
            // reply arrives.
            shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(picture))
        }
    }

    @Test
    fun walksFromWelcomeToDoneOnceTheSendCompleted() {
        ActivityScenario.launch(OnboardingActivity::class.java).use { scenario ->
            pickPicture(scenario)
            compose.onNodeWithText("Share picture").performClick()
            scenario.onActivity {
                // The share is an explicit intent to DeepLinkActivity that carries the picture as
                // EXTRA_STREAM.
                val share = shadowOf(it).nextStartedActivity
                assertEquals(DeepLinkActivity::class.java.name, share.component!!.className)
                assertEquals(picture, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
            }
            // What DeepLinkActivity does when the send completes.
            RobolectricHost.app.getSharedPreferences("onboarding_state", 0).edit().putBoolean("send_completed", true).commit()
            // Dropping to STARTED pauses the activity, and moving back resumes it. "All done" then
            // shows only if the activity reads the flag again on resume.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("All done").assertExists()
        }
    }

    @Test
    fun showsTheWifiStepWhileTheNetworkIsGoneAcrossRecreation() {
        val manager = RobolectricHost.app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        // A function rather than a value, because recreation registers a new callback. single()
        // requires exactly one such callback at each call, so a callback left over from before
        // recreation would fail the test.
        fun callback() = connectivity.networkCallbacks.filterIsInstance<NetworkChangeCallback>().single()
        // The network and its info are saved before they are cleared, so they can be restored
        // later.
        val info = manager.activeNetworkInfo
        val network = manager.activeNetwork!!
        ActivityScenario.launch(OnboardingActivity::class.java).use { scenario ->
            compose.onNodeWithText("Get started").performClick()
            // The shadow's state is cleared before onLost, so a query made in response to the
            // event also finds no network.
            connectivity.setActiveNetworkInfo(null)
            callback().onLost(network)
            RobolectricHost.idle()
            compose.onNodeWithText("Wi-Fi required").assertExists()
            // The Wi-Fi step must still show after recreation, while the network is still gone.
            scenario.recreate()
            compose.onNodeWithText("Wi-Fi required").assertExists()
            connectivity.setActiveNetworkInfo(info)
            // Once the network comes back, the flow returns to the step the user had reached.
            callback().onAvailable(network)
            RobolectricHost.idle()
            compose.onNodeWithText("Choose a picture").assertExists()
        }
        // After the scenario closes, no NetworkChangeCallback may stay registered, so the activity
        // has to unregister it when it is destroyed.
        assertEquals(emptyList<Any>(), connectivity.networkCallbacks.filterIsInstance<NetworkChangeCallback>())
    }

    @Test
    fun keepsItsStepAndPictureWhenRecreated() {
        ActivityScenario.launch(OnboardingActivity::class.java).use { scenario ->
            pickPicture(scenario)
            // After recreation, both the step and selectedImageUri must come back.
            scenario.recreate()
            compose.onNodeWithText("Share picture").assertExists()
            scenario.onActivity { assertEquals(picture, it.selectedImageUri.value) }
        }
    }
}
