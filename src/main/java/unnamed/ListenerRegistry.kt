/*
 * Keeps a set of callbacks that each receive any value passed to notifyListeners, and lets
 * subclasses react through onStart and onStop as callbacks are added and removed.
 */
package unnamed

abstract class ListenerRegistry {
    private val listeners = mutableSetOf<(Any?) -> Unit>()

    abstract fun onStart()
    abstract fun onStop()

    fun addListener(listener: (Any?) -> Unit) {
        listeners.add(listener)
        if (listeners.count() > 0) {
            onStart()
        }
    }

    fun notifyListeners(value: Any?) {
        listeners.forEach { listener ->
            listener.invoke(value)
        }
    }

    fun removeListener(listener: (Any?) -> Unit) {
        listeners.remove(listener)
        // onStop runs whenever the set is empty after a removal, even if the callback was never
        // registered.
        if (listeners.count() == 0) {
            if (isEnabled()) {
                SharedState.current.printer(">>>DEBUG ${"Stop listening"}")
            }
            onStop()
        }
    }
}
