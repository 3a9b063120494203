/*
 * Converts done out of total into a whole percentage and passes it to onProgress.
 */
package unnamed

class ProgressReporter(
    private val total: Long,
    private val done: Long,
    private val onProgress: (Int) -> Unit,
) {
    fun report() {
        // Truncates toward zero, so 1 of 3 gives 33. A total of 0 gives NaN or infinity, which
        // toInt turns into 0 or Int.MAX_VALUE.
        val completed: Int = ((done.toDouble() / total.toDouble()) * 100).toInt()
        onProgress(completed)
    }
}
