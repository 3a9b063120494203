/*
 * Tests SendActivity, launched with an ACTION_SEND intent whose extras each test fills in, through
 * Compose text lookups and the activity's viewModel. In the end-to-end send, the app's own server,
 * found through SharedState.cachedInteger, acts as the receiver; RobolectricHost.announce makes it
 * heard, and MediaStore holds the received copy. Other tests check which shared texts become
 * links, that items survive recreation, how the discovery session drops this device and forgets
 * devices on a connectivity broadcast, and which component leaves the multicast transport.
 * transportJoined probes UDP port 5000 by trying to bind it.
 */
package com.alteza.android

import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.wifi.WifiManager
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.SharedLink
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import unnamed.DeviceType
import unnamed.MulticastPayload
import unnamed.NearbyDevice
import unnamed.SharedState

/** SendActivity, started with a share intent; run inside build/test.sh's network namespace. */
@RunWith(AndroidJUnit4::class)
class SendActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun share(extras: Intent.() -> Unit): ActivityScenario<SendActivity> =
        ActivityScenario.launch(Intent(RobolectricHost.app, SendActivity::class.java).setAction(Intent.ACTION_SEND).apply(extras))

    /**
     * onAllNodesWithText returns false instead of throwing when nothing matches, so it can serve
     * as a polling condition.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Whether the session holds the app's transport: its socket has UDP port 5000. */
    private fun transportJoined() = runCatching { DatagramSocket(5000).close() }.isFailure

    /** Gives the device a Wi-Fi address, which SharedState.myIp() then reports. */
    private fun withAddress(ip: String) = shadowOf(RobolectricHost.app.getSystemService(WifiManager::class.java))
        .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName(ip)) })

    @Test
    fun sendsASharedFileToADeviceHeard() {
        RobolectricHost.serveAltezaService()
        RobolectricHost.serveMediaStore()
        val files = MediaStore.Files.getContentUri("external")
        val resolver = RobolectricHost.app.contentResolver
        // Row 1 gets the name note.txt and the 11 bytes of "hello there", which gives the label
        // "note.txt · 11 B".
        val shared = resolver.insert(files, ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "note.txt") })!!
        resolver.openOutputStream(shared)!!.use { it.write("hello there".toByteArray()) }
        // The app's server (one of an earlier test's app serves alike: all store through SharedState).
        RobolectricHost.idleUntil("the app's server") { SharedState.cachedInteger != null }
        // The receiver is the app's own server on loopback, at the port it published.
        val laptop = NearbyDevice("Laptop", "127.0.0.1", SharedState.cachedInteger!!, DeviceType.JVM)

        share { putExtra(Intent.EXTRA_STREAM, shared) }.use {
            compose.onNodeWithText("note.txt · 11 B").assertExists()
            // The announcement goes to idleUntil together with the condition, and idling goes on
            // until "Laptop" is listed.
            RobolectricHost.idleUntil("the announcement", { RobolectricHost.announce(laptop) }) { shows("Laptop") }
            compose.onNodeWithText("Laptop").performClick()
            // The wait ends on either outcome, so a failed send ends it too; the next line then
            // requires "Sent".
            RobolectricHost.idleUntil("the send") { shows("Sent") || shows("Error") }
            compose.onNodeWithText("Sent").assertExists()
        }
        // The shared file is row 1, so the copy the server stored is row 2.
        val received = ContentUris.withAppendedId(files, 2)
        assertEquals("hello there", resolver.openInputStream(received)!!.use { it.readBytes().decodeToString() })
    }

    @Test
    fun aTextGivesALinkOnlyWhenItIsAUrl() {
        share { putExtra(Intent.EXTRA_TEXT, " https://example.org/a ") }.use { scenario ->
            scenario.onActivity { assertEquals(listOf(SharedLink("https://example.org/a", 21)), it.viewModel.value.items) }
        }
        share { putExtra(Intent.EXTRA_TEXT, "see you at noon") }.use { scenario ->
            scenario.onActivity { assertEquals(emptyList<Any>(), it.viewModel.value.items) }
        }
    }

    @Test
    fun aRecreatedScreenStillListsItsSharedItems() {
        // The search's progress indicator never idles: the clock moves only when the test says.
        compose.mainClock.autoAdvance = false
        share { putExtra(Intent.EXTRA_TEXT, "https://example.org/a") }.use { scenario ->
            scenario.recreate()
            // With the clock stopped, it has to be advanced by hand before the recreated screen
            // has drawn.
            compose.mainClock.advanceTimeBy(100)
            compose.onNodeWithText("https://example.org/a · 21 B").assertExists()
        }
    }

    @Test
    fun theSessionLeavesOutThisDeviceAndForgetsDevicesWhenTheNetworkChanges() {
        withAddress("10.23.0.1")
        share {}.use { scenario ->
            lateinit var session: app.DiscoverySession
            scenario.onActivity { session = it.viewModel.value.session!! }
            val json = Json.encodeToString(NearbyDevice.serializer(), NearbyDevice("Tablet", "10.23.0.2", 1, DeviceType.Android))
            session.onMessage(MulticastPayload(json, "10.23.0.1"))
            session.onMessage(MulticastPayload(json, "10.23.0.2"))
            assertEquals(setOf("10.23.0.2"), session.devices.keys)
            // A connectivity change broadcast must clear the session's devices.
            RobolectricHost.app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
            RobolectricHost.idleUntil("the devices forgotten") { session.devices.isEmpty() }
        }
        // The broadcast, with an address, made the app announce itself: losing the address ends that.
        RobolectricHost.leaveWifi()
    }

    @Test
    fun finishingEndsTheSessionButLeavesTheAdvertisersTransport() {
        val scenario = share {}
        lateinit var registration: Job
        // The job is captured while the activity is alive, so its state can be checked after the
        // close.
        scenario.onActivity { registration = it.viewModel.value.session!!.registration!! }
        assertTrue(transportJoined())
        // Closing the scenario cancels the registration and frees port 5000.
        scenario.close()
        assertTrue(registration.isCancelled)
        assertFalse(transportJoined())
        // With an address, the advertiser uses the same transport: the session leaves it joined.
        withAddress("10.23.0.1")
        share {}.close()
        // With an address, the transport stays joined after the close.
        assertTrue(transportJoined())
        // Leaves the transport so that later tests find port 5000 free.
        runBlocking { SharedState.multicast.leave() }
    }
}
