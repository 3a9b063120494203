package app

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.channels.Channel
import unnamed.NearbyDevice
import unnamed.SendState
import unnamed.SharedState

/** SendActivity's state across configuration changes: what is shared, the discovery session and the sends. */
class SendViewModel(application: Application) : AndroidViewModel(application) {
    @JvmField val application = application

    /** The shared files and links, set by SendActivity from its intent. */
    @JvmField var items: List<SharedItem> = emptyList()

    /** The discovery session, made by SendActivity once per view model. */
    @JvmField var session: DiscoverySession? = null

    /** Each device's send state; a device not in it is Idle. */
    val sendStates = mutableStateMapOf<NearbyDevice, SendState>()

    /** The sends asked for (device, screen size for the analytics), made one at a time by SendLoadJob. */
    val sendRequests = Channel<Pair<NearbyDevice, IntSize>>(Channel.UNLIMITED)

    /** The file at [uri] with its name and size as sendFiles reads them, or null when they can't be read. */
    fun sharedFileFor(uri: Uri): SharedFile? = runCatching {
        val path = uri.toString()
        SharedFile(path, SharedState.nameOfFile(path), SharedState.sizeOfFileInBytes(path))
    }.getOrNull()
}
