/*
 * Renders the send screen. SendScreen reads the view model's items and the session's devices,
 * shows a preview line for each item, then shows either a searching indicator or a row of device
 * columns whose click starts a send. The preview and send functions are SendActivity's lazy
 * values, built by SendActivityInitializers for kinds 1 and 0.
 */
package app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.alteza.android.AppTheme
import com.alteza.android.SendActivity
import unnamed.NearbyDevice
import unnamed.NearbyDeviceColumn
import unnamed.PageView
import unnamed.Platform
import unnamed.SendState
import unnamed.Text
import unnamed.getAppTheme

/** SendActivity's composable body (kind 0, its only one): the items, then the devices heard. */
class SendContent(activity: SendActivity, @Suppress("UNUSED_PARAMETER") kind: Int) : ScreenContent({ SendScreen(activity) })

@Suppress("UNCHECKED_CAST")
@Composable
private fun SendScreen(activity: SendActivity) {
    val model = activity.viewModel.value
    // The lazy values are typed Any, so unchecked casts restore the function types that
    // SendActivityInitializers returns.
    val preview = activity.previewLoader.value as (SharedItem) -> String
    val send = activity.sendLauncher.value as (NearbyDevice, IntSize) -> Unit
    // Reading the snapshot map's values subscribes the screen, so each device heard recomposes it.
    // With no session or no devices the list is empty, and the searching indicator shows.
    val devices = model.session?.devices?.values?.toList().orEmpty()
    // The size is taken on every composition and sent along with each send request for the
    // analytics.
    val screenSize = Platform.screenSize()
    val theme = getAppTheme()
    PageView("/send")
    AppTheme {
        Column(Modifier.fillMaxSize().background(theme.backgroundColor).systemBarsPadding()) {
            Text("Send to nearby device", Modifier.padding(16.dp), theme.headingStyle.copy(color = theme.secondaryColor))
            // weight with fill = false lets the item list shrink to its content but never take
            // more than the space left.
            LazyColumn(Modifier.weight(1f, fill = false)) {
                items(model.items) { Text(preview(it), Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
            }
            Spacer(Modifier.height(24.dp))
            if (devices.isEmpty()) {
                Column(Modifier.padding(16.dp).align(Alignment.CenterHorizontally), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(8.dp))
                    Text("Searching for nearby devices...")
                }
            } else {
                LazyRow(contentPadding = PaddingValues(horizontal = 4.dp)) {
                    // A device missing from sendStates is shown as Idle, and a click queues a send
                    // through sendLauncher.
                    items(devices) { device ->
                        NearbyDeviceColumn(device, { send(device, screenSize) }, model.sendStates[device] ?: SendState.Idle)
                    }
                }
            }
        }
    }
}
