/*
 * Draws one device row of a lazy list. It takes the device at the given index, keeps a job state
 * and a send state for that row in the composition, and passes the current send state to
 * nearbyDeviceColumn along with a ToggleLoadAction that starts or cancels a send. Both states are
 * remembered, each read back by position within its own replaceable group, so they persist across
 * recompositions of the row. The row is skipped when its scope and index have not changed.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Item content of the device list, written directly against the Composer.
class LazyItemContent(
    private val devices: List<*>,
    private val scope: CoroutineScope,
    private val onLoading: (Boolean) -> Unit,
    private val names: List<String>,
    private val timeout: Long,
    private val action: () -> Unit,
    private val progress: (String) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Bits 1–2 of changed describe the item scope. When the caller leaves them zero, the scope
        // is compared here and marked as changed (4) or the same (2).
        var dirty = changed
        if (changed and 0b0110 == 0)
            dirty = changed or (if (composer.changed(itemScope)) 4 else 2)
        // Bits 4–5 do the same for index: 32 if it changed, 16 if it did not.
        if (changed and 0b0011_0000 == 0)
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        // Skips when neither the item scope nor the index changed.
        if (dirty and 0b1001_0011 == 0b1001_0010 && composer.skipping)
            // For example, changed = 128 with the scope and index both unchanged gives dirty =
            // 128|2|16 = 146, which matches the mask, so the row skips if the composer allows it.
            composer.skipToGroupEnd()
        else {
            if (isTraceInProgress())
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
            // Each entry must be a Pair whose second element is a NearbyDevice, or this cast
            // throws.
            val nearbyDevice = (devices[index] as Pair<*, *>).second as NearbyDevice
            composer.startReplaceableGroup(-2071171582)
            var remembered = composer.rememberedValue()
            // Composer.Empty marks a new slot, so a null job state is created and stored there;
            // later recompositions get the same state object back.
            if (remembered == Composer.Empty) {
                remembered = mutableStateOf<Job?>(null)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val job = remembered as MutableState<Job?>
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-2071171495)
            remembered = composer.rememberedValue()
            if (remembered == Composer.Empty) {
                remembered = mutableStateOf<SendDocState>(SendDocState.Idle)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val sendDocState = remembered as MutableState<SendDocState>
            composer.endReplaceableGroup()
            // Reading value during composition subscribes the row to the send state, so any update
            // to it recomposes the row.
            val docState = sendDocState.value
            // A new ToggleLoadAction is built on each composition, but it shares this row's
            // remembered job and state.
            nearbyDeviceColumn(
                nearbyDevice,
                ToggleLoadAction(
                    scope,
                    job,
                    sendDocState,
                    onLoading,
                    names,
                    nearbyDevice,
                    timeout,
                    action,
                    progress
                ),
                docState,
                composer,
                0
            )
            if (isTraceInProgress())
                traceEventEnd()
        }
    }
}
