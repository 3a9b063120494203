/*
 * Announces this device on the local network by multicast once its HTTP server is listening and a
 * local IP is known. startServer launches the server and stores its port in
 * SharedState.cachedInteger before setting runningState to true. The init collector combines that
 * flag with IP changes, starting a periodic broadcast loop when both hold and stopping it
 * otherwise. All of this work shares one IO scope.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.serialization.json.Json

class AdvertisingManager {
    /**
     * Holds the current broadcast loop; it is replaced on each start and cleared on stop.
     */
    private var advertisingJob: Job? = null
    /**
     * Set on the first startServer call, so any later call returns early.
     */
    private var serverJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Turns true only after the server's port is cached.
     */
    private val runningState = MutableStateFlow(false)

    init {
        // combine emits only after both sources have a value, and the Boolean it maps to is not
        // deduplicated.
        scope.launch {
            // Start advertising only if local ip exists + server is running
            combine(toFlow(SharedState.observeMyIp).distinctUntilChanged(), runningState) { ip, isServerRunning ->
                ip != null && isServerRunning
            }.collect { shouldAdvertise ->
                if (shouldAdvertise) {
                    startAdvertising()
                } else {
                    stopAdvertising()
                }
            }
        }
    }

    private fun startAdvertising() {
        if(Log.isEnabled()){
            SharedState.printer(">>>DEBUG \uD83D\uDDE3\uFE0F Start advertising")
        }
        // Rebroadcasts every 2000 ms until cancelled, skipping rounds with no IP. A new address
        // restarts the loop rather than adding a second one.
        advertisingJob?.cancel()
        advertisingJob = scope.launch {
            // Joins the multicast group before the first send; each restarted loop joins again.
            SharedState.multicast.join()

            while (isActive) {
                val ip = SharedState.myIp()
                if (ip != null) {
                    val deviceInfo = SharedState.myDeviceInfo()
                    // The port comes from cachedInteger, which startServer sets before
                    // runningState turns true.
                    val nearbyDevice = NearbyDevice(
                        deviceName = deviceInfo.deviceName,
                        altezaIp = SharedState.myIp()!!,
                        httpPort = SharedState.cachedInteger!!,
                        deviceType = deviceInfo.deviceType,
                    )
                    // Encodes the announcement as JSON text with the generated serializer.
                    val data = Json.encodeToString(NearbyDevice.serializer(), nearbyDevice)

                    SharedState.multicast.send(data)
                }

                delay(2000)
            }
        }
    }

    private fun stopAdvertising() {
        if(Log.isEnabled()){
            SharedState.printer(">>>DEBUG \uD83D\uDE4A Stopping advertizing")
        }
        // Blocks the collector until leave completes, so the group is left before the loop is
        // cancelled.
        runBlocking {
            SharedState.multicast.leave()
        }
        advertisingJob?.cancel()
        advertisingJob = null
    }

    fun startServer() {
        if (serverJob != null) {
            if(Log.isEnabled()) {
                SharedState.printer(">>>DEBUG Tried to start server but was already running. Bail")
            }
            return
        }

        if(Log.isEnabled()) {
            SharedState.printer(">>>DEBUG Starting server")
        }

        // Returns at once, since the port is known only after awaitPort inside the coroutine.
        serverJob = scope.launch(Dispatchers.IO) {
            var httpServer = SharedState.createHttpServer()
            httpServer.start()
            var anyPort = httpServer.awaitPort()
            // Cached before the emit below, so the port is set before advertising can begin.
            SharedState.cachedInteger = anyPort
            if(Log.isEnabled()) {
                SharedState.printer(">>>DEBUG Listening on https://localhost:" + anyPort)
            }
            runningState.emit(true)
        }
    }
}
