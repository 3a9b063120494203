/*
 * Checks the app's UDP announcements on port 5000 and how the home screen reacts to Wi-Fi, nearby
 * devices and a VPN. Each test reads the app's broadcasts with its own socket on port 5000 and
 * feeds the app fake addresses and announcements through RobolectricHost. After every test,
 * leaveWifi takes the address away and waits until port 5000 is free, so the next test starts with
 * no announcement loop.
 */
package com.alteza.android

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.os.Build
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import unnamed.DeviceType
import unnamed.NearbyDevice
import unnamed.SharedState

/** Announcing, hearing devices and the home screen; run inside build/test.sh's network namespace. */
@RunWith(AndroidJUnit4::class)
class DiscoveryTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun loseTheWifi() = RobolectricHost.leaveWifi()

    private fun listener() = DatagramSocket(null).apply {
        // reuseAddress has to be set before bind, which is why the socket is created unbound with
        // null; it lets this socket share port 5000 with the app's own.
        reuseAddress = true
        // The short timeout makes receive give up within 200 ms, so idleUntil can keep running the
        // main looper between tries.
        soTimeout = 200
        bind(InetSocketAddress(5000))
    }

    /** The next announcement the app broadcasts, as a plain UDP listener on port 5000 reads it. */
    private fun DatagramSocket.announcement(): Map<String, String> {
        // An announcement longer than 512 bytes would be cut to that length.
        val packet = DatagramPacket(ByteArray(512), 512)
        RobolectricHost.idleUntil("the app's announcement") {
            runCatching { receive(packet) }.isSuccess && packet.address.hostAddress == "10.23.0.1"
        }
        // packet.length, not the buffer size, bounds the text, because the buffer may still hold
        // bytes past the current datagram.
        val json = Json.parseToJsonElement(String(packet.data, 0, packet.length)).jsonObject
        return json.mapValues { it.value.jsonPrimitive.content }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun announcesItsNameAddressPortAndTypeWhileItHasAnAddress() {
        listener().use { socket ->
            RobolectricHost.joinWifi("10.23.0.1")
            val sent = socket.announcement()
            // deviceType is the enum's name "Android", not its value "android", and httpPort must
            // equal SharedState.cachedInteger.
            assertEquals(
                mapOf(
                    "deviceName" to "${Build.MANUFACTURER} ${Build.MODEL}",
                    "altezaIp" to "10.23.0.1",
                    "httpPort" to SharedState.cachedInteger.toString(),
                    "deviceType" to "Android",
                ),
                sent,
            )
        }
    }

    @Test
    fun aNewAddressRestartsTheAnnouncementsRatherThanAddingASecondLoop() {
        listener().use { socket ->
            RobolectricHost.joinWifi("10.23.0.1")
            // Waits until the first loop is running before the address changes.
            socket.announcement()
            RobolectricHost.joinWifi("10.23.0.9")
            // Packets sent before the change still name the old address, so reading continues
            // until one names 10.23.0.9.
            RobolectricHost.idleUntil("an announcement of the new address") { socket.announcement()["altezaIp"] == "10.23.0.9" }
            // One loop sends every 2 s, so at most 3 announcements in 5 s.
            val packet = DatagramPacket(ByteArray(512), 512)
            val end = System.currentTimeMillis() + 5_000
            var heard = 0
            while (System.currentTimeMillis() < end) {
                // runCatching absorbs the 200 ms timeouts, so this loop simply polls until the 5 s
                // window closes, counting each packet from the app.
                if (runCatching { socket.receive(packet) }.isSuccess && packet.address.hostAddress == "10.23.0.1") heard++
            }
            assertTrue("heard $heard", heard <= 3)
        }
    }

    @Test
    fun homeScreenShowsTheWifiAndTheFirstDeviceHeardFromAnotherAddress() {
        RobolectricHost.serveAltezaService()
        RobolectricHost.allowNotifications()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("The device is not connected to a Wi-Fi.").assertExists()
            // Just over 2 s of Compose time brings up the trouble hint, and by then the searching
            // text is gone.
            compose.mainClock.advanceTimeBy(2_100)
            compose.onNodeWithText("Trouble finding nearby devices?").assertExists()
            assertFalse(shows("Searching for nearby devices..."))
            listener().use { socket ->
                RobolectricHost.joinWifi("10.23.0.1")
                compose.onNodeWithText("Connected to 10.23.0.1").assertExists()
                // The app has heard its own announcement, and a copy sent from elsewhere: both ignored.
                socket.announcement()
                RobolectricHost.announce(NearbyDevice("Itself", "10.23.0.1", 1, DeviceType.Android))
                // Waiting for one more of the app's broadcasts gives the copy time to be handled
                // before the screen is checked.
                RobolectricHost.idleUntil("the app's next announcement") { socket.announcement().isNotEmpty() }
                assertFalse(shows("All set up! You can now start sharing files to your Itself"))
                RobolectricHost.announce(NearbyDevice("Mac", "10.23.0.7", 4443, DeviceType.JVM))
                RobolectricHost.idleUntil("the device heard") { shows("All set up! You can now start sharing files to your Mac") }
            }
        }
    }

    @Test
    fun vpnPromptShowsUntilItIsAcknowledged() {
        RobolectricHost.serveAltezaService()
        RobolectricHost.allowNotifications()
        val connectivity = RobolectricHost.app.getSystemService(ConnectivityManager::class.java)!!
        val vpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // The active network is marked as a VPN before launch, so the activity sees it from its
        // start.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, vpn)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("VPN detected").assertExists()
            compose.onNodeWithText("OK").performClick()
            assertFalse(shows("VPN detected"))
        }
        // The acknowledgement is polled until it is stored; only then is the second launch
        // expected to skip the prompt.
        RobolectricHost.idleUntil("the acknowledgement") { SharedState.userSettings.getBoolean("acknowledged_vpn_issue", false) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Get started with Beamly").assertExists()
            assertFalse(shows("VPN detected"))
        }
    }
}
