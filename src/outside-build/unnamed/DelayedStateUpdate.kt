package unnamed

import kotlinx.coroutines.delay
import y.k1_2

class DelayedStateUpdate(private val state: k1_2) {
    // Shows the sent state for two seconds, then returns to idle
    suspend fun update() {
        SendStatusState.setStatus(state, SendStatus.Sent)
        // If cancelled during this delay, the status stays Sent.
        delay(2000L)
        SendStatusState.setStatus(state, SendStatus.Idle)
    }
}
