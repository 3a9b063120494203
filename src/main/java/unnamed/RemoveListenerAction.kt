/*
 * Removes one fixed listener from the given ListenerRegistry when invoked.
 */
package unnamed

class RemoveListenerAction(
    private val registry: ListenerRegistry,
    private val listener: (Any?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        registry.removeListener(listener)
    }
}
