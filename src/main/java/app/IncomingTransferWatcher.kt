package app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.alteza.android.IncomingTransferActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** While the screen is started, shows the transfer that the activity's current intent describes. */
class IncomingTransferWatcher(
    private val activity: IncomingTransferActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            activity.transferState.value = IncomingTransferIntents.parse(activity.intent)
        }
    }
}
