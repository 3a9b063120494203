package unnamed

/**
 * One received datagram: its text and the sender's address as a string.
 */
data class MulticastPayload(
    val data: String,
    val ipAddress: String
) {
    // The same fields under the names that the screens use.
    val json get() = data
    val address get() = ipAddress
}
