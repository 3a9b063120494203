package app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alteza.android.AboutActivity
import unnamed.Link
import unnamed.Text
import unnamed.getAppTheme
import unnamed.withSectionPadding

/** The app's name as its manifest label, notifications and permission screen give it. */
private const val APP_NAME = "Alteza"

/** The version App.kt's device report and the app-version request header state. */
private const val APP_VERSION = "2.0.12"

/** The pages MobileApp opens: help ("Trouble finding nearby devices?") and the privacy policy. */
private const val HELP_URL = "https://www.beamly.example/help"
private const val PRIVACY_URL = "https://www.beamly.example/privacy"

/** AboutActivity's content: the app's name and version and the links it already opens. */
class AboutContent(activity: AboutActivity, changed: Int) : ScreenContent({ AboutScreen() })

@Composable
private fun AboutScreen() {
    val theme = getAppTheme()
    val linkStyle = theme.bodyStyle.copy(color = theme.accentColor, fontWeight = FontWeight(500))
    Box(modifier = Modifier.fillMaxSize().background(theme.backgroundColor).systemBarsPadding()) {
        Column(modifier = Modifier.padding(24.dp)) {
            Spacer(Modifier.height(40.dp))
            Text(APP_NAME, style = theme.titleStyle.copy(color = theme.accentColor))
            Spacer(Modifier.height(16.dp))
            Text("Version $APP_VERSION")
            Spacer(Modifier.height(40.dp))
            Link(HELP_URL) {
                Text("Trouble finding nearby devices?", Modifier.withSectionPadding(), linkStyle)
            }
            Link(PRIVACY_URL) {
                Text("Privacy Policy", Modifier.withSectionPadding(), linkStyle)
            }
        }
    }
}
