package unnamed

import y.i0_2

class UnregisterDisposable(
    private val transport: MulticastTransport,
    private val listener: MulticastListener,
) : i0_2 {
    override fun dispose() {
        // Removes the listener from the transport given here, not the shared instance.
        transport.removeListener(listener)
    }
}
