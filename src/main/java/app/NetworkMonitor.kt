package app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper

/** The device's default network, as OnboardingActivity watches it. */
class NetworkMonitor(context: Context) {
    @JvmField
    val connectivityManager: ConnectivityManager = context.getSystemService(ConnectivityManager::class.java)!!

    /** The callback registered while the activity is alive, null once it is unregistered. */
    @JvmField
    var callback: NetworkChangeCallback? = null

    /** True while the device has a default network (Wi-Fi, Hotspot or any other). */
    fun isNetworkAvailable(): Boolean = connectivityManager.activeNetwork != null
}

/**
 * Tells [listener], on the main thread, that the default network came (true) or went (false).
 * Events that arrive after [monitor] dropped this callback are ignored.
 */
class NetworkChangeCallback(
    private val listener: (Boolean) -> Unit,
    private val monitor: NetworkMonitor,
) : ConnectivityManager.NetworkCallback() {
    private val mainThread = Handler(Looper.getMainLooper())

    override fun onAvailable(network: Network) = post(true)

    override fun onLost(network: Network) = post(false)

    private fun post(available: Boolean) {
        mainThread.post {
            if (monitor.callback === this) {
                listener(available)
            }
        }
    }
}
