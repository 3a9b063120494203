/*
 * Compose disposal hook that removes a multicast listener from SharedState.instance.multicast.
 */
package unnamed

import kotlin.jvm.internal.Ref
import androidx.compose.runtime.DisposableEffectResult

class ListenerDisposable(private val listenerRef: Ref.ObjectRef<MulticastListener?>) : DisposableEffectResult {
    override fun dispose() {
        // The ref is read only at dispose time, so a listener set after construction is still
        // removed, and a null one is skipped.
        listenerRef.element?.let { listener: MulticastListener ->
            SharedState.instance.multicast.removeListener(listener)
        }
    }
}
