package com.alteza.android

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast
import stubs.AnalyticsStandIn
import unnamed.SharedState

/**
 * Starts the app in Robolectric in Android's order: AltezaApp, then MainActivity, or the activity
 * that -Dstart.activity names, with a share intent of the -Dstart.files paths (or the -Dstart.text
 * text) and the -Dstart.extras; BootReceiver gets Android's BOOT_COMPLETED instead. It prints what the screen shows, allows notifications as a user would and starts it again,
 * then keeps the app running for -Dstart.seconds, printing the screen, the notifications, a toast and
 * what the analytics stand-in (stubs/) receives whenever they change. Meanwhile it taps the texts of
 * -Dstart.taps (comma-separated; "back" presses Back, "?text" waits for a text) in turn as each shows, follows the app's own activities that one
 * starts, and answers a request to pick content with the first file. The device's Wi-Fi address is
 * this machine's first site-local IPv4 address, or -Dstart.address.
 */
// The stand-in's TLS server starts before Robolectric's Conscrypt; both must use the JDK's provider (ALPN).
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(AndroidJUnit4::class)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val files = System.getProperty("start.files").orEmpty().split(',').filter { it.isNotBlank() }
        .map { Uri.fromFile(File(it).absoluteFile) }
    private val taps = ArrayDeque(System.getProperty("start.taps").orEmpty().split(',').filter { it.isNotBlank() })
    private var end = 0L
    private var shown = emptyList<String>()
    private var notified = emptyList<String>()
    private var port: Int? = null

    companion object {
        /** Started before the application is created, so it also hears what AltezaApp.onCreate sends. */
        @JvmStatic
        @BeforeClass
        fun serveStandIn() {
            AnalyticsStandIn.serve()
        }
    }

    @Test
    fun start() {
        RobolectricHost.logCrashes()
        RobolectricHost.serveAltezaService()
        RobolectricHost.serveMediaStore()
        (System.getProperty("start.address")?.ifBlank { null } ?: siteLocalAddress())?.let {
            println("Wi-Fi address: $it")
            RobolectricHost.joinWifi(it)
        }
        val name = System.getProperty("start.activity")?.ifBlank { null } ?: "MainActivity"
        val type = Class.forName("com.alteza.android.$name")
        if (BroadcastReceiver::class.java.isAssignableFrom(type)) return boot()
        val intent = intent(type)
        run(intent, interact = false)
        RobolectricHost.allowNotifications()
        end = System.currentTimeMillis() + 1000 * (System.getProperty("start.seconds") ?: "0").toLong()
        run(intent, interact = true)
    }

    /** Starts an activity and prints what it shows; with [interact], runs it until the time is up. */
    private fun run(intent: Intent, interact: Boolean) {
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            var activity: Activity? = null
            do {
                compose.mainClock.advanceTimeBy(100)
                RobolectricHost.idle()
                activity = null
                if (scenario.state != Lifecycle.State.DESTROYED) scenario.onActivity { activity = it }
                printChanges(activity, intent)
                if (!interact || activity == null) continue
                taps.firstOrNull()?.let { text ->
                    val nodes = compose.onAllNodesWithText(text)
                    if (text == "back") {
                        println("--- Pressing Back")
                        @Suppress("DEPRECATION")
                        activity!!.onBackPressed()
                        taps.removeFirst()
                    } else if (text.startsWith("?")) {
                        if (compose.onAllNodesWithText(text.drop(1)).fetchSemanticsNodes().isNotEmpty()) taps.removeFirst()
                    } else if (nodes.fetchSemanticsNodes().isNotEmpty()) {
                        println("--- Tapping \"$text\"")
                        nodes.onFirst().performClick()
                        taps.removeFirst()
                    }
                }
                shadowOf(RobolectricHost.app).nextStartedActivity?.let { follow(scenario, activity, it) }
                Thread.sleep(100)
            } while (interact && System.currentTimeMillis() < end && activity?.isFinishing == false)
            if (interact) shadowOf(RobolectricHost.app).nextStartedActivity?.let { follow(scenario, activity, it) }
            ShadowToast.getTextOfLatestToast()?.let { println("--- Toast: $it") }
            if (activity?.isFinishing != false) println("--- ${intent.component?.shortClassName} finished.")
        }
    }

    /** Runs an activity of the app's own that [activity] started; answers a content pick with a file. */
    private fun follow(scenario: ActivityScenario<Activity>, activity: Activity?, started: Intent) {
        println("--- The app starts $started")
        when {
            started.component?.packageName == RobolectricHost.app.packageName -> {
                val inner = Intent(started).setComponent(started.component)
                run(inner, interact = true)
                if (scenario.state != Lifecycle.State.DESTROYED) {
                    scenario.moveToState(Lifecycle.State.STARTED)
                    scenario.moveToState(Lifecycle.State.RESUMED)
                }
            }
            started.action == Intent.ACTION_GET_CONTENT && files.isNotEmpty() && activity != null -> {
                println("--- Picking ${files[0]}")
                shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(files[0]))
            }
        }
    }

    /** Sends BOOT_COMPLETED, as Android does once the device has started, and prints what follows. */
    private fun boot() {
        RobolectricHost.allowNotifications()
        RobolectricHost.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(RobolectricHost.app.packageName))
        RobolectricHost.idle()
        println("--- BOOT_COMPLETED starts: ${shadowOf(RobolectricHost.app).nextStartedService}")
    }

    private fun intent(type: Class<*>): Intent {
        val intent = Intent(RobolectricHost.app, type)
        // -Dstart.extras: key=value pairs, comma-separated; a key ending in [] takes a ;-separated list.
        System.getProperty("start.extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            if (key.endsWith("[]")) intent.putStringArrayListExtra(key.dropLast(2), ArrayList(value.split(';')))
            else intent.putExtra(key, value)
        }
        System.getProperty("start.text")?.ifBlank { null }?.let { intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, it) }
        when {
            type == OnboardingActivity::class.java -> {}
            files.size == 1 -> intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, files[0])
            files.size > 1 -> intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files))
        }
        return intent
    }

    private fun printChanges(activity: Activity?, intent: Intent) {
        val texts = activity?.let { RobolectricHost.screenTexts(it.window.decorView) }.orEmpty()
        if (texts != shown) println("--- ${intent.component?.shortClassName} shows:\n" + texts.joinToString("\n") { "  $it" })
        shown = texts
        if (SharedState.cachedInteger != port) {
            port = SharedState.cachedInteger
            println("--- The app's HTTPS server listens on port $port")
        }
        val manager = RobolectricHost.app.getSystemService(NotificationManager::class.java)!!
        val lines = shadowOf(manager).allNotifications.map { n ->
            listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT))
                .joinToString(": ") + (n.actions?.joinToString(prefix = " [", postfix = "]") { it.title } ?: "")
        }
        if (lines != notified) println("--- Notifications:\n" + lines.joinToString("\n") { "  $it" })
        notified = lines
        while (AnalyticsStandIn.received.isNotEmpty()) {
            val (path, body) = AnalyticsStandIn.received.removeAt(0)
            println("--- The analytics stand-in received $path: $body")
        }
    }

    private fun siteLocalAddress(): String? = NetworkInterface.getNetworkInterfaces().toList()
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }?.hostAddress
}
