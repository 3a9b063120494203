/*
 * Handles clicks for a device row by toggling a send. If a job is held, a send is running, so it
 * is cancelled and the state goes back to Idle. If there is no job, a PageLoadCoroutine is
 * launched on the IO dispatcher. The job and state are the row's remembered states, shared with
 * PageLoadCoroutine, which clears the job when it finishes.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import androidx.compose.runtime.MutableState

internal class ToggleLoadAction(
    private val scope: CoroutineScope,
    private val job: MutableState<Job?>,
    private val sendDocState: MutableState<SendDocState>,
    private val onLoading: (Boolean) -> Unit,
    private val names: List<String>,
    private val nearbyDevice: NearbyDevice,
    private val timeout: Long,
    private val action: () -> Unit,
    private val progress: (String) -> Unit,
) : () -> Unit {
    // Cancels the running send, or starts a new one.
    override fun invoke() {
        job.value?.also {
            it.cancel()
            job.value = null
            sendDocState.value = SendDocState.Idle
        } ?: run {
            // The state becomes Sending before the launch, so the row shows it even before the
            // coroutine starts.
            sendDocState.value = SendDocState.Sending
            job.value = scope.launch(Dispatchers.IO) {
                PageLoadCoroutine(
                    onLoading,
                    names,
                    nearbyDevice,
                    timeout,
                    action,
                    progress,
                    sendDocState,
                    job
                )
            }
        }
    }
}
