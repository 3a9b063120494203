/*
 * Drives DeepLinkActivity with ACTION_SEND_MULTIPLE intents that carry cache-dir files, while the
 * device is on Wi-Fi at 10.23.0.1. share() prepares RobolectricHost and runs a block inside the
 * launched scenario. shareAndTap goes further: it announces a laptop on loopback at a given port,
 * wraps SharedState.onSendingFilesProgress to record progress values, taps the laptop and reads
 * "Sent" or "Error" from the screen. The receivers tried are the app's own server, a port with
 * nothing listening, and a Ktor server that answers 500. One test checks names and send state
 * while a new device appears during a send. After each test the device leaves Wi-Fi.
 */
package com.alteza.android

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ktor.http.HttpStatusCode
import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.server.application.call
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.response.respond
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import unnamed.DeviceType
import unnamed.NearbyDevice
import unnamed.SharedState

/** Files shared to the app's sheet (DeepLinkActivity) and sent to a device heard; in the namespace. */
@RunWith(AndroidJUnit4::class)
class ShareSheetTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun loseTheWifi() = RobolectricHost.leaveWifi()

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Shares [files] to the sheet and runs [then] while it shows. */
    private fun <T> share(files: List<File>, then: (ActivityScenario<DeepLinkActivity>) -> T): T {
        RobolectricHost.serveAltezaService()
        RobolectricHost.serveMediaStore()
        RobolectricHost.allowNotifications()
        RobolectricHost.joinWifi("10.23.0.1")
        val uris = ArrayList(files.map { Uri.fromFile(it) })
        val intent = Intent(RobolectricHost.app, DeepLinkActivity::class.java)
            .setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        // use() closes the scenario after the block returns and passes the block's value through.
        return ActivityScenario.launch<DeepLinkActivity>(intent).use(then)
    }

    /** Shares [files] to the sheet, announces a laptop at [port] on loopback and taps it; its last state. */
    private fun shareAndTap(files: List<File>, port: () -> Int, progress: MutableList<Int> = mutableListOf()): String =
        share(files) {
            val laptop = NearbyDevice("Laptop", "127.0.0.1", port(), DeviceType.JVM)
            RobolectricHost.idleUntil("the laptop heard", { RobolectricHost.announce(laptop) }) { shows("Laptop") }
            val notify = SharedState.onSendingFilesProgress
            // The previous callback is kept and still called, so the app's own progress handling
            // runs as before.
            SharedState.onSendingFilesProgress = { progress += it; notify(it) }
            compose.onNodeWithText("Laptop").performClick()
            RobolectricHost.idleUntil("the send") { shows("Sent") || shows("Error") }
            if (shows("Sent")) "Sent" else "Error"
        }

    private fun file(name: String, bytes: ByteArray) =
        File(RobolectricHost.app.cacheDir, name).apply { writeBytes(bytes) }

    @Test
    fun aTapSendsBothFilesToTheDeviceHeard() {
        val progress = mutableListOf<Int>()
        val files = listOf(file("a.txt", "first".toByteArray()), file("b.bin", ByteArray(20_000) { it.toByte() }))
        RobolectricHost.idleUntil("the app's server") { SharedState.cachedInteger != null }
        assertEquals("Sent", shareAndTap(files, { SharedState.cachedInteger!! }, progress))
        // The last progress value reported must be 100.
        assertEquals(100, progress.last())
        val resolver = RobolectricHost.app.contentResolver
        files.forEachIndexed { i, sent ->
            val stored = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), i + 1L)
            resolver.query(stored, null, null, null, null)!!.use { it.moveToFirst(); assertEquals(sent.name, it.getString(0)) }
            assertArrayEquals(sent.readBytes(), resolver.openInputStream(stored)!!.use { it.readBytes() })
        }
    }

    @Test
    fun aDeviceWithNoServerEndsOnError() {
        // Binding port 0 picks a free port, and closing the socket leaves it with nothing
        // listening, so the connection fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals("Error", shareAndTap(listOf(file("a.txt", byteArrayOf(1))), { closedPort }))
    }

    @Test
    fun aReceiverThatRepliesWithAnErrorEndsOnError() {
        val receiver = embeddedServer(Netty, applicationEngineEnvironment {
            // A generated key store serves TLS; port 0 lets the engine choose the port, which is
            // resolved after start.
            sslConnector(buildKeyStore { certificate("peer") { password = "peer" } }, "peer", { "".toCharArray() }, { "peer".toCharArray() }) { port = 0 }
            // Every upload gets a 500 with an empty body.
            module { routing { post("/send-file") { call.respond(HttpStatusCode.InternalServerError, "") } } }
        }).start()
        try {
            val port = runBlocking { receiver.resolvedConnectors().first().port }
            assertEquals("Error", shareAndTap(listOf(file("a.txt", byteArrayOf(1))), { port }))
        } finally {
            // The server is stopped even if the assertion fails.
            receiver.stop()
        }
    }

    @Test
    fun aDeviceHeardDuringASendKeepsItsOwnNameWhileTheSendKeepsItsState() = ServerSocket(0).use { silent ->
        share(listOf(file("a.txt", byteArrayOf(1)))) {
            // Sent from 127.0.0.2, so the laptop is listed after a device heard from 127.0.0.1.
            val laptop = NearbyDevice("Laptop", "127.0.0.1", silent.localPort, DeviceType.JVM)
            RobolectricHost.idleUntil("the laptop heard", { RobolectricHost.announce(laptop, from = "127.0.0.2") }) { shows("Laptop") }
            compose.onNodeWithText("Laptop").performClick()
            RobolectricHost.idleUntil("the send to start") { shows("Connecting") }
            val desk = NearbyDevice("Desk", "127.0.0.1", 1, DeviceType.Android)
            RobolectricHost.idleUntil("the desk heard", { RobolectricHost.announce(desk) }) { shows("Desk") || shows("Laptop") }
            // The new device shows under its own name, and the send's state does not change.
            assertTrue(shows("Desk"))
            assertTrue(shows("Connecting"))
        }
    }

    @Test
    fun anIntentWithNoFileFinishesWithAToast() {
        // No EXTRA_STREAM is set, so the sheet finishes during launch and shows the toast.
        val intent = Intent(RobolectricHost.app, DeepLinkActivity::class.java).setAction(Intent.ACTION_SEND)
        ActivityScenario.launch<DeepLinkActivity>(intent).use {
            assertEquals(Lifecycle.State.DESTROYED, it.state)
        }
        assertEquals("Received no file", ShadowToast.getTextOfLatestToast())
    }
}
