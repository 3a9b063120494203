/*
 * Pushes each value into a producer channel with trySend and ignores the result, so a full or
 * closed channel drops the value without suspending.
 */
package unnamed

import kotlinx.coroutines.channels.ProducerScope

class TrySendCallback(private val scope: ProducerScope<Any?>) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        scope.trySend(value)
    }
}
