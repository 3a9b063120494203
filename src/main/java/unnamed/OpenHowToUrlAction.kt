/*
 * Opens the app's Android how-to page through the Compose UriHandler when invoked.
 */
package unnamed

import androidx.compose.ui.platform.UriHandler

class OpenHowToUrlAction(private val uriHandler: UriHandler) : () -> Unit {
    override fun invoke() {
        uriHandler.openUri("https://www.sharing-app.example/how-to-use-the-app-on-android")
    }
}
