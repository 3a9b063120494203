/*
 * Records each progress value as SendStatus.Progress on the shared state, then forwards the same
 * value to onProgress.
 */
package unnamed

import y.k1_2

class ProgressCallback(
    private val state: k1_2,
    private val onProgress: (Int) -> Unit,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        SendStatusState.setStatus(state, SendStatus.Progress(value))
        onProgress(value)
    }
}
