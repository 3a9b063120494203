package app

import android.text.format.Formatter
import androidx.compose.ui.unit.IntSize
import com.alteza.android.SendActivity
import unnamed.NearbyDevice
import unnamed.SendState

/**
 * SendActivity's lazy values. Kind 0, sendLauncher: asks for a send of the items to a device, which
 * shows Connecting until SendLoadJob starts it. Kind 1, previewLoader: an item's line on the
 * screen, its name or text and its size.
 */
class SendActivityInitializers(private val activity: SendActivity, private val kind: Int) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> { device: NearbyDevice, screenSize: IntSize ->
            val model = activity.viewModel.value
            model.sendStates[device] = SendState.Connecting
            model.sendRequests.trySend(device to screenSize)
            Unit
        }
        else -> { item: SharedItem ->
            val (label, bytes) = when (item) {
                is SharedFile -> item.name to item.size
                is SharedLink -> item.text to item.length
            }
            "$label · ${Formatter.formatShortFileSize(activity, bytes)}"
        }
    }
}
