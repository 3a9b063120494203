package app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import unnamed.MulticastListener
import unnamed.SharedState

/** The share screen's registration of a listener on the app's transport. */
class ListenerRegistrar {
    /**
     * Adds [listener] to SharedState.multicast before returning, and removes it when the returned
     * job (a job of [scope]) is cancelled.
     */
    fun register(scope: CoroutineScope, listener: MulticastListener): Job =
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            val transport = SharedState.multicast
            transport.addListener(listener)
            try {
                awaitCancellation()
            } finally {
                transport.removeListener(listener)
            }
        }
}
