package app

import androidx.compose.runtime.mutableIntStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.alteza.android.IncomingTransferActivity
import unnamed.SharedState

/**
 * What IncomingTransferActivity reports of a succeeded transfer, once: a view model, so [reported]
 * outlives new intents and the activity's recreation alike.
 */
class ReceiveFeedback : ViewModel() {
    @JvmField
    var reported = false

    @JvmField
    val events = ReceiveEvents()

    @JvmField
    val successTrigger = SuccessTrigger()
}

/** Logs the screen's events through the app's analytics tracker. */
class ReceiveEvents {
    fun log(event: String) = SharedState.handler.trackEvent(event)
}

/** Counts the successes reported; the screen shows its success mark once there is one. */
class SuccessTrigger {
    val count = mutableIntStateOf(0)

    fun trigger() {
        count.intValue++
    }
}

/** Gets the activity's ReceiveFeedback from its view model store; [id] is the number the activity passes (0). */
class ReceiveFeedbackInitializer(
    private val activity: IncomingTransferActivity,
    @Suppress("UNUSED_PARAMETER") id: Int,
) : () -> ReceiveFeedback {
    override fun invoke() = ViewModelProvider(activity)[ReceiveFeedback::class.java]
}
