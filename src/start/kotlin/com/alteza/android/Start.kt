package com.alteza.android

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.AnalyticsStandIn

/**
 * Starts the app in Robolectric in Android's order: AltezaApp, then MainActivity, or the activity
 * that -Dstart.activity names, with a share intent of the -Dstart.files paths (or the -Dstart.text
 * text). It prints what the screen shows, allows notifications as a user would and starts it again,
 * then keeps the app running for -Dstart.seconds, printing the screen, the notifications, a toast and
 * what the analytics stand-in (stubs/) receives whenever they change. The device's Wi-Fi address is this machine's first site-local IPv4 address,
 * or -Dstart.address.
 */
@RunWith(AndroidJUnit4::class)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        RobolectricHost.logCrashes()
        RobolectricHost.serveAltezaService()
        RobolectricHost.serveMediaStore()
        AnalyticsStandIn.serve()
        (System.getProperty("start.address")?.ifBlank { null } ?: siteLocalAddress())?.let {
            println("Wi-Fi address: $it")
            RobolectricHost.joinWifi(it)
        }
        val name = System.getProperty("start.activity")?.ifBlank { null } ?: "MainActivity"
        val intent = intent(Class.forName("com.alteza.android.$name"))
        var shown = show(intent, emptyList(), 0)
        RobolectricHost.allowNotifications()
        val seconds = (System.getProperty("start.seconds") ?: "0").toLong()
        shown = show(intent, shown, seconds)
    }

    /** Starts the activity, prints its screen, then runs it for [seconds], printing what changes. */
    private fun show(intent: Intent, before: List<String>, seconds: Long): List<String> {
        var shown = before
        var notified = emptyList<String>()
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            val end = System.currentTimeMillis() + 1000 * seconds
            do {
                compose.mainClock.advanceTimeBy(100)
                RobolectricHost.idle()
                var texts = emptyList<String>()
                if (scenario.state != Lifecycle.State.DESTROYED) scenario.onActivity { texts = RobolectricHost.screenTexts(it.window.decorView) }
                if (texts != shown) println("--- ${intent.component?.shortClassName} shows:\n" + texts.joinToString("\n") { "  $it" })
                shown = texts
                notified = printNotifications(notified)
                while (AnalyticsStandIn.received.isNotEmpty()) {
                    val (path, body) = AnalyticsStandIn.received.removeAt(0)
                    println("--- The analytics stand-in received $path: $body")
                }
                if (seconds > 0) Thread.sleep(100)
            } while (System.currentTimeMillis() < end && scenario.state != Lifecycle.State.DESTROYED)
            ShadowToast.getTextOfLatestToast()?.let { println("--- Toast: $it") }
            if (scenario.state == Lifecycle.State.DESTROYED) println("--- The activity finished.")
        }
        return shown
    }

    private fun intent(type: Class<*>): Intent {
        val intent = Intent(RobolectricHost.app, type)
        val files = System.getProperty("start.files").orEmpty().split(',').filter { it.isNotBlank() }
        val uris = files.map { Uri.fromFile(File(it).absoluteFile) }
        System.getProperty("start.text")?.ifBlank { null }?.let { intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, it) }
        when {
            uris.size == 1 -> intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
            uris.size > 1 -> intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
        return intent
    }

    private fun printNotifications(shown: List<String>): List<String> {
        val manager = RobolectricHost.app.getSystemService(NotificationManager::class.java)
        val lines = shadowOf(manager).allNotifications.map { n ->
            val extras = n.extras
            listOfNotNull(extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT))
                .joinToString(": ") + (n.actions?.joinToString(prefix = " [", postfix = "]") { it.title } ?: "")
        }
        if (lines != shown) println("--- Notifications:\n" + lines.joinToString("\n") { "  $it" })
        return lines
    }

    private fun siteLocalAddress(): String? = NetworkInterface.getNetworkInterfaces().toList()
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }?.hostAddress
}
