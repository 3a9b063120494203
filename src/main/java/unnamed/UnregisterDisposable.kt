/*
 * Compose disposal hook that removes the listener fixed at construction from the given transport,
 * unlike ListenerDisposable, which reads a ref.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult

class UnregisterDisposable(
    private val transport: MulticastTransport,
    private val listener: MulticastListener,
) : DisposableEffectResult {
    override fun dispose() {
        transport.removeListener(listener)
    }
}
