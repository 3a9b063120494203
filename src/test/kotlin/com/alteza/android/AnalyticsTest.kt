package com.alteza.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.unit.IntSize
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.security.Permission
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.AnalyticsStandIn
import unnamed.SharedState
import unnamed.putUrlParam
import unnamed.reportError

/** What the app posts to its analytics queue and error reports, as a stand-in on loopback receives it. */
@RunWith(AndroidJUnit4::class)
class AnalyticsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        /** Started before any test's application is created, so it also hears what AltezaApp.onCreate sends. */
        @JvmStatic
        @BeforeClass
        fun serveStandIn() {
            AnalyticsStandIn.serve()
        }
    }

    /** The body of the [n]th request to [path] whose fields hold [match] (and pass [and]), waited for. */
    private fun posted(path: String, match: Pair<String, String>, n: Int = 1, and: (Map<String, String>) -> Boolean = { true }): Map<String, String> {
        // This is recomputed on each poll, so bodies that arrive while waiting are counted. Values
        // become their string content, so a number such as 320 reads as "320".
        fun found() = AnalyticsStandIn.received.filter { it.first == path }
            .map { Json.parseToJsonElement(it.second).jsonObject.mapValues { v -> v.value.jsonPrimitive.content } }
            .filter { it[match.first] == match.second && and(it) }
        // idleUntil runs the main looper between polls and fails after 30 seconds.
        RobolectricHost.idleUntil("$match posted to $path") { found().size >= n }
        // n counts from 1: with n = 2 this returns index 1, the second matching body.
        return found()[n - 1]
    }

    @Test
    fun theHomeScreenSendsAPageviewAndTheFirstLaunchIsRecorded() {
        RobolectricHost.serveAltezaService()
        RobolectricHost.allowNotifications()
        ActivityScenario.launch(MainActivity::class.java).use {
            val view = posted("/events", "path" to "/")
            assertEquals("pageview", view["type"])
            // The first pageview of a fresh application is expected to be unique.
            assertEquals("true", view["unique"])
            assertEquals("app.exampleapp.example", view["hostname"])
            assertEquals("Android/2.0.12 (ExampleApp)", view["ua"])
            assertEquals("mobile", view["device_type"])
            assertEquals("Android (${System.getProperty("os.arch")})", view["os_name"])
            for (field in listOf("timezone", "viewport_width", "viewport_height", "screen_width", "screen_height", "language", "os_version")) {
                assertNotNull(field, view[field])
            }
        }
        posted("/events", "event" to "first_launch")
        // The flag is polled rather than read once. Its default of true means an unwritten key
        // still counts as not yet recorded.
        RobolectricHost.idleUntil("the first launch recorded") { !SharedState.userSettings.getBoolean("is_first_launch", true) }
        assertNotNull(SharedState.userSettings.getStringOrNull("installation_time"))
    }

    @Test
    fun theFirstPageviewOfADayIsUniqueTheSecondNotAndEventsCarryTheirMetadata() {
        val tracker = SharedState.handler
        // Setting the last session to a day ago makes the next pageview the first of a new day, so
        // it is unique whatever earlier tests recorded.
        SharedState.userSettings.putUrlParam("key_last_session", Clock.System.now() - 1.days)
        tracker.trackPageView("/share-file", IntSize(320, 640), "com.example")
        assertEquals("true", posted("/events", "path" to "/share-file")["unique"])
        tracker.trackPageView("/share-file", IntSize(320, 640), null)
        // n = 2 is needed because the first /share-file pageview also matches this filter.
        val second = posted("/events", "path" to "/share-file", n = 2)
        assertEquals("false", second["unique"])
        assertEquals("320", second["viewport_width"])
        tracker.trackEvent("send_file", null, mapOf("number_of_files" to "2"))
        val event = posted("/events", "event" to "send_file")
        assertEquals("event", event["type"])
        // The metadata map arrives as a JSON string inside the body, not as a nested object.
        assertEquals("""{"number_of_files":"2"}""", event["metadata"])
        // A path without a leading slash is rejected with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { tracker.trackPageView("share-file", IntSize(1, 1), null) }
    }

    @Test
    fun errorReportsHoldTheMessageTheDeviceAndTheTrace() {
        reportError("Error sending file", "at Sender.send(App.kt:1)")
        val report = posted("/api/message", "is_error" to "true") { "Error sending file" in it["message"]!! }["message"]!!
        for (line in listOf("Exception! Error sending file", "Device: ", "OS: Android (", "App Version: 2.0.12", "Computer Id: ", "at Sender.send(App.kt:1)")) {
            assertTrue(report, report.contains(line))
        }
    }

    @Test
    fun anUncaughtExceptionIsReportedThenEndsTheProcess() {
        val exits = CopyOnWriteArrayList<Int>()
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            // Every other check passes, including the one made when the finally block sets the
            // manager back to null.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exits += status
                throw SecurityException("exit $status")
            }
        })
        try {
            // join() returns only after the uncaught exception has gone through the default
            // handler on that thread, so exits is filled before the assertion.
            Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        } finally {
            @Suppress("DEPRECATION")
            System.setSecurityManager(null)
        }
        // Exactly one exit, with status 1.
        assertEquals(listOf(1), exits)
        val report = posted("/api/message", "is_error" to "true") { "boom" in it["message"]!! }["message"]!!
        assertTrue(report, report.contains("Exception! Uncaught Exception") && report.contains("IllegalStateException: boom"))
    }
}
