/*
 * Holds one multicast UDP socket. join opens it on the port, joins the group with retries, and
 * starts a receive loop on a dedicated thread that hands each datagram to every registered
 * listener as a MulticastPayload. send needs a prior join; it runs on the IO dispatcher and sends
 * the message to the broadcast addresses of up, non-loopback interfaces rather than to the group
 * address. leave drops the group, closes the socket and cancels the scope, which join uses as its
 * already-joined flag.
 */
package unnamed

import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

// This is actually a holder for a UDP socket. Once you join this socket will start getting pings.
// Sending also requires a joined group. ConnectedGroup (group) represents that connection.
class MulticastChannel(private val groupAddress: String, private val port: Int): MulticastTransport  {
    private var socket: MulticastSocket? = null
    private var group: InetAddress? = null
    private var scope: CoroutineScope? = null
    /**
     * One named thread used by the receive loop, so its blocking receive calls stay off pooled
     * threads.
     */
    private val dispatcher = newSingleThreadContext("jvm-multicast")
    /**
     * Copy-on-write so the receive thread can iterate while other threads add or remove listeners;
     * a listener added twice is stored once.
     */
    private val listeners = java.util.concurrent.CopyOnWriteArraySet<MulticastListener>()
    override fun addListener(listener: MulticastListener) {
        logWarning { "addListener ${this}" }
        listeners += listener
    }

    override fun removeListener(listener: MulticastListener) {
        logWarning { "removeListener ${this}" }
        listeners -= listener
    }

    override fun send(message: String) {
        // Throws IllegalStateException when join has not finished or leave has cleared the group.
        checkNotNull(group) { "Need to join a group before sending. ConnectedGroup was null" }
        scope!!.launch(Dispatchers.IO) {
            // Addresses are recomputed on every send, so interfaces that come up later are
            // included.
            val addresses = collectBroadcastAddresses()
            addresses.forEach { address ->

                    runCatching {
                        val bytes = message.toByteArray()
                        val packet = DatagramPacket(bytes, bytes.size, address, port)

                        // A failure on one address is logged and the loop moves on to the next
                        // address.
                        socket!!.send(packet)
                    }.onFailure { error ->
                        logWarning { "Failed to send multicast to $address. Error = $error" }
                    }

            }
        }
    }

    override suspend fun leave() {
        if (isEnabled()) {
            SharedState.current.printer(">>>DEBUG Multicast – leaving ${group}")
        }
        // Errors from leaveGroup are swallowed so that the socket is still closed and the scope
        // still cancelled.
        runCatching { socket?.leaveGroup(group) }
        group = null
        socket?.close()
        socket = null
        // Cancelling the scope ends the receive loop at its next isActive check.
        scope?.cancel()
        scope = null
    }

    override suspend fun join() {
        // A non-null scope means a join already completed; a second call returns without opening
        // another socket.
        if (scope != null) {
            logWarning { "Tried to join multicast from multiple places. ${this}" }
            return
        }

        socket = MulticastSocket(port)
        if (isEnabled()) {
            SharedState.current.printer(">>>DEBUG Multicast – joining ${group}. My ip = ${SharedState.current.myIp()}")
        }
        // Suspends until the group is joined; if cancelled during a retry wait, the socket is
        // closed and the cancellation rethrown, so scope stays null.
        group = joinGroupWithRetry(socket!!, groupAddress)
        scope = CoroutineScope(dispatcher)
        scope!!.launch {
            while (isActive) {
                try {
                    // Datagrams longer than 256 bytes are cut to that length by receive;
                    // packet.length gives the bytes actually read.
                    val buffer = ByteArray(256)
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket!!.receive(packet)
                    // Decoded with the platform default charset, the same one toByteArray uses in
                    // send.
                    val message = String(packet.data, 0, packet.length)
                    val ipAddress = packet.address.hostAddress

                    if (isActive) { // Check if still active as we might have left the group.
                        listeners.forEach { listener ->
                            listener.onMessage(MulticastPayload(data = message, ipAddress = ipAddress!!))
                        }
                    }
                } catch (ex: Exception) {
                    // Probably IO exceptions. Should exit?
                    logWarning { "$ex" }
                }

            }
        }
    }

    private suspend fun joinGroupWithRetry(socket: MulticastSocket, address: String): InetAddress {
        var actualAddress: InetAddress? = null
        // Retries every two seconds without limit until joinGroup succeeds or the calling
        // coroutine is cancelled.
        while(true) {
            val result = runCatching {
                // Assigned inside the block so the failure log can show the resolved address; it
                // stays null when name resolution itself fails.
                actualAddress = InetAddress.getByName(address)
                socket.joinGroup(InetSocketAddress(actualAddress, 1024), findSiteLocalInterface())
            }

            result.onSuccess {
                // Non-local return from the inline onSuccess leaves the loop with the resolved
                // group.
                return actualAddress!!
            }

            result.onFailure { error ->
                if (isEnabled()) {
                    SharedState.current.printer(">>>DEBUG Joining multicast failed on $actualAddress. Trying in 2 seconds. ${error.formatError()} ")
                }
                // A join cancelled while waiting closes the socket it opened.
                try { delay(2.seconds) } catch (e: CancellationException) { socket.close(); throw e }
            }
        }
    }

    private fun collectBroadcastAddresses(): List<InetAddress> {
        val broadcastAddresses = mutableListOf<InetAddress>()
        val networkInterfaces = NetworkInterface.getNetworkInterfaces()

        while (networkInterfaces.hasMoreElements()) {
            val networkInterface = networkInterfaces.nextElement()
            // Skip loopback and non-up interfaces
            if (networkInterface.isLoopback || !networkInterface.isUp) continue

            for (interfaceAddress in networkInterface.interfaceAddresses) {
                // Collect broadcast addresses
                interfaceAddress.broadcast?.let { broadcastAddresses.add(it) }
            }
        }
        return broadcastAddresses
    }


    @Throws(SocketException::class)
    fun findSiteLocalInterface(): NetworkInterface? {
        val interfaces = NetworkInterface.getNetworkInterfaces()
        while (interfaces.hasMoreElements()) {
            val nif = interfaces.nextElement()
            val addrs = nif.inetAddresses
            while (addrs.hasMoreElements()) {
                val addr = addrs.nextElement()
                // Picks the first interface, in enumeration order, owning a site-local address
                // that is not wildcard, link-local, loopback or multicast; null when there is
                // none.
                if (addr.isSiteLocalAddress && !addr.isAnyLocalAddress  && !addr.isLinkLocalAddress //handle those other means of not being a valid address if things are still required
                    && !addr.isLoopbackAddress
                    && !addr.isMulticastAddress
                ) {
                    return NetworkInterface.getByName(nif.name)
                }
            }
        }
        return null
    }

  /**
   * Used in the join retry log; gives the class name, the message (the text "null" when absent)
   * and the full stack trace.
   */
  fun Throwable.formatError() = this::class.java.name + ": " + this.message.toString() + "\n" + this.stackTraceToString()
}
