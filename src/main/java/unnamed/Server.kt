package unnamed

/**
 * The app's receiving server, as AdvertisingManager starts it: start() binds it, awaitPort() gives
 * the port it bound.
 */
interface Server {
    suspend fun start()
    suspend fun awaitPort(): Int
}
