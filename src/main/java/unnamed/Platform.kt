/*
 * Gives SharedState's members the names that other code calls them by. Each get() property reads
 * SharedState again on every access, and each function passes straight through to SharedState, so
 * none of these objects holds state of its own. AppCallbacks sends the share sheet's lock, unlock
 * and progress calls to SharedState's sending callbacks. AppBootstrap forwards to the top-level
 * crash handler installer and to the trust-all HTTP client setup.
 */
package unnamed

import androidx.compose.runtime.Composable
import io.ktor.client.HttpClientConfig

/**
 * What SharedState holds, under the names that App.kt, AltezaApp and DeepLinkActivity use for it.
 */
object Platform {
    val Android = DeviceType.Android
    val preferences get() = SharedState.userSettings
    val wifiMonitor get() = SharedState.observeMyIp
    val log get() = SharedState.printer
    val fileSize get() = SharedState.sizeOfFileInBytes
    val fileName get() = SharedState.nameOfFile
    val openFile get() = SharedState.openInput
    val analytics get() = SharedState.handler
    val discovery get() = SharedState.multicast
    fun additionalInfo() = SharedState.defaultString()
    fun currentDevice() = SharedState.myDeviceInfo()
    fun localAddress() = SharedState.myIp()

    @Composable
    fun screenSize() = SharedState.currentViewPortSize()

    @Composable
    fun platformName() = SharedState.currentReferrer()
}

object AppCallbacks {
    val log get() = SharedState.printer
    fun onSheetLocked() = SharedState.onSendingFilesStarted()
    fun onSheetUnlocked() = SharedState.onSendingFilesEnded()
    fun reportStatus(progress: Int) = SharedState.onSendingFilesProgress(progress)
}

typealias DiscoveryListener = MulticastListener

fun getComputerId() = SharedState.platformId()

val appTheme get() = getAppTheme()

/**
 * Java callers see this top-level getter as preferenceSettings().
 */
@get:JvmName("preferenceSettings")
val preferences get() = SharedState.userSettings

/** AppBootstrap.kt's functions, as AltezaApp calls them. */
object AppBootstrap {
    /**
     * The unnamed. prefix makes the call reach the top-level function; an unqualified call would
     * resolve to this member of the same name and call itself.
     */
    fun installCrashHandler() = unnamed.installCrashHandler()
    fun configureTrustAll(config: HttpClientConfig<*>) = config.configureTrustAll()
}
