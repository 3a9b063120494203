/*
 * Maps a send failure to a status. IO errors become Failed, cancellation goes back to Idle, and
 * anything else is reported with its stack trace before becoming Failed.
 */
package unnamed

import java.io.IOException
import java.util.concurrent.CancellationException
import y.k1_2

class SendErrorHandler(private val error: Throwable, private val state: k1_2) {
    fun handle() {
        when (error) {
            is IOException -> {
                SendStatusState.setStatus(state, SendStatus.Failed)
            }
            is CancellationException -> {
                SendStatusState.setStatus(state, SendStatus.Idle)
            }

            else -> {
                reportError("Error sending file", error.stackTraceToString())
                SendStatusState.setStatus(state, SendStatus.Failed)
            }
        }
    }
}
