package unnamed

import kotlin.jvm.internal.Ref
import y.i0_2

class ListenerDisposable(private val listenerRef: Ref.ObjectRef<MulticastListener?>) : i0_2 {
    override fun dispose() {
        // The ref is read at dispose time, and when it holds null nothing is removed.
        listenerRef.element?.let { listener: MulticastListener ->
            SharedState.instance.multicast.removeListener(listener)
        }
    }
}
