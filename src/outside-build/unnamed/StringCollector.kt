/*
 * Passes each emitted string, with the shared state, to updateConnectedWifi; emit and
 * collectString do the same thing.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import y.k1_2

class StringCollector(private val state: k1_2) : FlowCollector<String> {
    suspend fun collectString(value: String) {
        updateConnectedWifi(state, value)
    }
    override suspend fun emit(value: String) {
        collectString(value)
    }
}
