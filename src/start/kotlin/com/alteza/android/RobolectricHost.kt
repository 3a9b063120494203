package com.alteza.android

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import stubs.MediaStoreStandIn
import unnamed.NearbyDevice

/**
 * What Android itself does for the app and Robolectric leaves out: it hands bindService the real
 * AltezaService, lets the user allow notifications, and serves MediaStore (the stand-in in stubs/).
 */
object RobolectricHost {
    val app: AltezaApp get() = ApplicationProvider.getApplicationContext()

    /** Makes bindService connect the activities to a created AltezaService, as Android does. */
    fun serveAltezaService(): AltezaService {
        val service = Robolectric.buildService(AltezaService::class.java).create().get()
        val binder = service.onBind(Intent(app, AltezaService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AltezaService::class.java), binder)
        return service
    }

    /** Gives the device a Wi-Fi address and tells the app, as Android's sticky connectivity broadcast does. */
    fun joinWifi(address: String) = wifi(InetAddress.getByName(address))

    /** Sends [device]'s announcement [from] a loopback address to the app's port 5000, as a nearby device's would arrive. */
    fun announce(device: NearbyDevice, from: String = "127.0.0.1") = DatagramSocket(InetSocketAddress(from, 0)).use {
        val data = Json.encodeToString(NearbyDevice.serializer(), device).toByteArray()
        it.send(DatagramPacket(data, data.size, InetAddress.getLoopbackAddress(), 5000))
    }

    /** Takes the address away again, and waits until the app has stopped announcing and left port 5000. */
    fun leaveWifi() {
        wifi(null)
        idleUntil("the app to leave port 5000") { runCatching { DatagramSocket(5000).close() }.isSuccess }
    }

    private fun wifi(address: InetAddress?) {
        val info = ShadowWifiInfo.newInstance()
        address?.let { shadowOf(info).setInetAddress(it) }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    /** Prints an uncaught exception before the app's crash handler ends the process, as logcat would. */
    fun logCrashes() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            System.err.println("FATAL EXCEPTION in ${thread.name}")
            error.printStackTrace()
            handler?.uncaughtException(thread, error)
        }
    }

    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    fun serveMediaStore(): MediaStoreStandIn =
        Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create(MediaStore.AUTHORITY).get()

    /** Runs what the main thread has queued, as Android's main loop would. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Keeps the main loop running (doing [step] each round) until [done], as the app's threads hop to it. */
    fun idleUntil(what: String, step: () -> Unit = {}, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            step()
            idle()
            Thread.sleep(100)
        }
    }

    /** The texts an activity's Compose content shows, top to bottom. */
    fun screenTexts(root: View): List<String> {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        fun find(view: View) {
            if (view is ViewRootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
            if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
        }
        find(root)
        return texts
    }
}
