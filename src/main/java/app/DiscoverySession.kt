package app

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import unnamed.MulticastPayload
import unnamed.MulticastTransport
import unnamed.NearbyDevice
import unnamed.SharedState

/** The share screen's discovery session: the devices heard while it is open. */
class DiscoverySession(
    // The transport is the process's own (SharedState.multicast), so the session needs no context.
    @Suppress("UNUSED_PARAMETER") application: Application,
    /** The scope the registration lives in (the view model's). */
    @JvmField val scope: CoroutineScope,
) {
    /** The listener's registration on the transport, null until SendActivity registers it. */
    @JvmField var registration: Job? = null

    @JvmField val registrar = ListenerRegistrar()

    /** The devices heard, by sender address; the first announcement from an address is kept, as in ShareApp. */
    val devices = mutableStateMapOf<String, NearbyDevice>()

    /** The transport this session asked to join, so that endSession() may leave it. */
    private var joined: MulticastTransport? = null

    /** Called on the transport's receiving thread. This device's own announcements are left out. */
    fun onMessage(payload: MulticastPayload) {
        val address = payload.ipAddress
        if (address == SharedState.myIp() || devices.containsKey(address)) return
        runCatching { Json.decodeFromString<NearbyDevice>(payload.data) }.onSuccess { devices[address] = it }
    }

    /**
     * Joins the app's transport. The advertiser joins it too while the device has an address and
     * the server runs; whichever joins second is a no-op, and the socket is shared. The transport
     * is marked before joining, so that endSession() also closes a join still retrying.
     */
    suspend fun join() {
        val transport = SharedState.multicast
        joined = transport
        transport.join()
    }

    /**
     * Ends the session: unregisters the listener and leaves the transport this session joined,
     * unless the device has an address, when the advertiser uses (or is about to use) the same
     * transport and leaves it itself once the address goes.
     */
    fun endSession() {
        registration?.cancel()
        registration = null
        val transport = joined ?: return
        joined = null
        if (SharedState.myIp() == null) {
            // leave() does not suspend; done here, it comes before any later screen's join.
            runBlocking { transport.leave() }
        }
    }
}
