package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// App.kt's composables, under the names and call forms that the share sheet and the permission
// screen use.

@Composable
fun ReceivedFilesSheet(
    uris: List<String>,
    onSendSuccess: () -> Unit,
    onSendingProgress: (Int) -> Unit,
    onSending: (Boolean) -> Unit,
) = ShareApp(uris, onSendSuccess, onSendingProgress, onSending)

@Composable
fun pageView(pageView: String) = PageView(pageView)

@Composable
fun permissionIcon(imageVector: ImageVector) = PermissionIcon(imageVector)

@Composable
fun styledText(text: String, color: Color = Color.Unspecified) =
    Text(text, style = getAppTheme().bodyStyle.copy(color = color))

/** A TouchButton whose word is "Allow", in the given colour. */
@Composable
fun touchButton(modifier: Modifier, onClick: () -> Unit, color: Color) =
    TouchButton(modifier, onClick) { styledText("Allow", color) }
