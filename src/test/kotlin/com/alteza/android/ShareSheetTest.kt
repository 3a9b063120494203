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
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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

    /** Shares [files] to the sheet, announces a laptop at [port] on loopback and taps it; its last state. */
    private fun shareAndTap(files: List<File>, port: () -> Int, progress: MutableList<Int> = mutableListOf()): String {
        RobolectricHost.serveAltezaService()
        RobolectricHost.serveMediaStore()
        RobolectricHost.allowNotifications()
        RobolectricHost.joinWifi("10.23.0.1")
        val uris = ArrayList(files.map { Uri.fromFile(it) })
        val intent = Intent(RobolectricHost.app, DeepLinkActivity::class.java)
            .setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        ActivityScenario.launch<DeepLinkActivity>(intent).use {
            val laptop = NearbyDevice("Laptop", "127.0.0.1", port(), DeviceType.JVM)
            RobolectricHost.idleUntil("the laptop heard", { RobolectricHost.announce(laptop) }) { shows("Laptop") }
            val notify = SharedState.onSendingFilesProgress
            SharedState.onSendingFilesProgress = { progress += it; notify(it) }
            compose.onNodeWithText("Laptop").performClick()
            RobolectricHost.idleUntil("the send") { shows("Sent") || shows("Error") }
            return if (shows("Sent")) "Sent" else "Error"
        }
    }

    private fun file(name: String, bytes: ByteArray) =
        File(RobolectricHost.app.cacheDir, name).apply { writeBytes(bytes) }

    @Test
    fun aTapSendsBothFilesToTheDeviceHeard() {
        val progress = mutableListOf<Int>()
        val files = listOf(file("a.txt", "first".toByteArray()), file("b.bin", ByteArray(20_000) { it.toByte() }))
        RobolectricHost.idleUntil("the app's server") { SharedState.cachedInteger != null }
        assertEquals("Sent", shareAndTap(files, { SharedState.cachedInteger!! }, progress))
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
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals("Error", shareAndTap(listOf(file("a.txt", byteArrayOf(1))), { closedPort }))
    }

    @Test
    fun anIntentWithNoFileFinishesWithAToast() {
        val intent = Intent(RobolectricHost.app, DeepLinkActivity::class.java).setAction(Intent.ACTION_SEND)
        ActivityScenario.launch<DeepLinkActivity>(intent).use {
            assertEquals(Lifecycle.State.DESTROYED, it.state)
        }
        assertEquals("Received no file", ShadowToast.getTextOfLatestToast())
    }
}
