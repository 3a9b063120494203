package unnamed

/**
 * Sends and receives the devices' announcements. join() starts receiving, leave() stops it.
 */
interface MulticastTransport {
    fun addListener(listener: MulticastListener)
    fun removeListener(listener: MulticastListener)
    fun send(message: String)
    suspend fun join()
    suspend fun leave()
}

fun interface MulticastListener {
    fun onMessage(payload: MulticastPayload)
}
