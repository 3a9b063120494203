/*
 * Runs one send for a device. It raises the loading flag, sends the named files with progress
 * reports, and runs the action. It then clears the flag and the job, and sets the final send state
 * on the main thread for either success or failure.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

import androidx.compose.runtime.MutableState

internal suspend fun CoroutineScope.PageLoadCoroutine(
    onLoading: (Boolean) -> Unit,
    names: List<String>,
    nearbyDevice: NearbyDevice,
    timeout: Long,
    action: () -> Unit,
    progress: (String) -> Unit,
    sendDocState: MutableState<SendDocState>,
    job: MutableState<Job?>
) {
    onLoading(true)
    val result =
        runCatching {
            sendFiles(
                names.map { it.toString() },
                nearbyDevice,
                ProgressCallback(sendDocState, { progress(it.toString()) }),
                timeout
            )
            // Runs only if sendFiles returned without throwing.
            action()
        }
    // The loading flag and the job are reset whatever the outcome.
    onLoading(false)
    // Clearing the job makes the next ToggleLoadAction call start a new send rather than cancel
    // one.
    job.value = null
    if (result.isSuccess)
        withContext(Dispatchers.Main.immediate) {
            DelayedStateUpdate(sendDocState).update()
        }
    else {
        val error = result.exceptionOrNull()
        if (error != null)
            withContext(Dispatchers.Main.immediate) {
                SendErrorHandler(error, sendDocState).handle()
            }
    }
}
