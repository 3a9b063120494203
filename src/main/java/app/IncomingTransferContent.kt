/*
 * Shows how an incoming transfer ended. IncomingTransferContent hands the composable to
 * ScreenContent, and the screen reads the activity's transfer to choose the icon, the title and
 * its color, the sender line and the file list. The view model's success counter decides when the
 * check mark fades in, and the OK button finishes the activity.
 */
package app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alteza.android.AppTheme
import com.alteza.android.IncomingTransferActivity
import unnamed.PermissionIcon
import unnamed.Text
import unnamed.TouchButton
import unnamed.appTheme

/** IncomingTransferActivity's screen: the transfer, its outcome and the files. */
class IncomingTransferContent(
    activity: IncomingTransferActivity,
    @Suppress("UNUSED_PARAMETER") flags: Int,
) : ScreenContent({ IncomingTransferScreen(activity) })

@Composable
private fun IncomingTransferScreen(activity: IncomingTransferActivity) {
    // When there is no transfer, the screen composes nothing at all, not even its background.
    val transfer = activity.getTransfer() ?: return
    // Reading intValue subscribes this composition to SuccessTrigger.count, so each trigger()
    // recomposes the screen; while the count is 0 the check mark stays hidden.
    val successes = activity.viewModel.value.successTrigger.count.intValue
    AppTheme {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(appTheme.backgroundColor)
                .systemBarsPadding()
                .padding(24.dp)
        ) {
            Spacer(Modifier.height(32.dp))
            // The when both emits the outcome's icon and yields the title string. It is exhaustive
            // over the sealed TransferOutcome, so a new outcome won't compile until it is handled
            // here.
            val title = when (transfer.outcome) {
                TransferSucceeded -> {
                    AnimatedVisibility(visible = successes > 0, enter = fadeIn()) {
                        PermissionIcon(Icons.Filled.Check)
                    }
                    // The title counts the files: one name gives "File received", three give "3
                    // files received"; parse rejects an empty list, so the count is never 0.
                    if (transfer.fileNames.size == 1) "File received" else "${transfer.fileNames.size} files received"
                }
                TransferFailed -> {
                    PermissionIcon(Icons.Filled.Warning)
                    "Transfer failed"
                }
            }
            Spacer(Modifier.height(32.dp))
            // A failure puts the title in the theme's error color; a success puts it in the accent
            // color.
            val color = if (transfer.outcome == TransferFailed) appTheme.errorColor else appTheme.accentColor
            Text(title, style = appTheme.headingStyle.copy(color = color))
            Spacer(Modifier.height(16.dp))
            // A missing sender falls back to "From a nearby device".
            Text("From " + (transfer.sender ?: "a nearby device"))
            Spacer(Modifier.height(16.dp))
            // weight(1f) gives the list only the height left over, so a long list scrolls inside
            // it and the OK button stays at the bottom.
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(transfer.fileNames) { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
            TouchButton(modifier = Modifier.fillMaxWidth(), onClick = { activity.finish() }) {
                Text("OK", style = appTheme.bodyStyle.copy(color = appTheme.iconTint))
            }
        }
    }
}
