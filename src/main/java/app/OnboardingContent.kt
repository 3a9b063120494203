/*
 * Draws the onboarding walk-through. Onboarding reads the activity's current step and renders that
 * step's Page, whose button advances the step, opens the picture picker, starts a share of the
 * chosen picture or finishes the activity. The picker and share buttons don't change the step
 * here, and WifiRequired shows a page with no button. shareIntent sends the picture to
 * DeepLinkActivity with read access to its uri.
 */
package app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alteza.android.AppTheme
import com.alteza.android.DeepLinkActivity
import com.alteza.android.OnboardingActivity
import unnamed.PermissionIcon
import unnamed.Text
import unnamed.TouchButton
import unnamed.appTheme
import unnamed.getIconsLazy

/** OnboardingActivity's screen: the page of its current step. */
class OnboardingContent(
    activity: OnboardingActivity,
    @Suppress("UNUSED_PARAMETER") flags: Int,
) : ScreenContent({ Onboarding(activity) })

@Composable
private fun Onboarding(activity: OnboardingActivity) {
    AppTheme {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(appTheme.backgroundColor)
                .systemBarsPadding()
                .padding(24.dp)
        ) {
            // The when is exhaustive over OnboardingStep, so any added step needs its own page
            // here.
            when (activity.getStep()) {
                OnboardingStep.Welcome -> Page(
                    "Welcome",
                    "Send pictures and files to devices on the same Wi-Fi or Hotspot.",
                    "Get started",
                ) { activity.setStep(OnboardingStep.SelectPicture) }
                OnboardingStep.SelectPicture -> Page(
                    "Pick a picture",
                    "Choose a picture to send to a nearby device.",
                    "Choose a picture",
                ) { activity.permissionLauncher.launch("image/*") }
                OnboardingStep.ShareImage -> Page(
                    "Share it",
                    "Send the picture to a nearby device that runs the app.",
                    "Share picture",
                ) { activity.selectedImageUri.value?.let { activity.startActivity(shareIntent(activity, it)) } }
                OnboardingStep.Done -> Page(
                    "All done",
                    "Your picture was sent. Share any file the same way.",
                    "Finish",
                ) { activity.finish() }
                // The icon is drawn above the page. The null button means Page draws no button, so
                // the empty onClick is never called.
                OnboardingStep.WifiRequired -> {
                    PermissionIcon(getIconsLazy())
                    Page("Wi-Fi required", "Connect to a Wi-Fi or Hotspot to go on.", null) {}
                }
            }
        }
    }
}

/** A step's title and text, and its button at the bottom when it has one. */
@Composable
private fun ColumnScope.Page(title: String, text: String, button: String?, onClick: () -> Unit) {
    Spacer(Modifier.height(32.dp))
    Text(title, style = appTheme.headingStyle.copy(color = appTheme.accentColor))
    Spacer(Modifier.height(16.dp))
    Text(text)
    // The weighted spacer takes the column's leftover height and pushes the button to the bottom;
    // weight needs ColumnScope, which is why Page is an extension on it.
    Spacer(Modifier.weight(1f))
    if (button != null) {
        TouchButton(modifier = Modifier.fillMaxWidth(), onClick = onClick) {
            Text(button, style = appTheme.bodyStyle.copy(color = appTheme.iconTint))
        }
    }
}

/** Hands the picture to the app's own share sheet, which sends it to a nearby device. */
private fun shareIntent(activity: OnboardingActivity, picture: Uri) =
    Intent(Intent.ACTION_SEND)
        .setClass(activity, DeepLinkActivity::class.java)
        .setType("image/*")
        .putExtra(Intent.EXTRA_STREAM, picture)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
