package unnamed

/** Where a send to one nearby device stands; Sending carries the progress in percent. */
sealed class SendState {
    object Idle : SendState()
    object Connecting : SendState()
    data class Sending(val progress: Int) : SendState()
    object Sent : SendState()
    object Error : SendState()
}
