/*
 * Shows files shared into the app in a modal bottom sheet, and closes as soon as there is nothing
 * to show or the sheet is dismissed. Incoming URIs are read from the intent. With none, a toast is
 * shown and the activity finishes before any UI is set. Otherwise the sheet opens on first
 * composition and hides on pause. An effect finishes the activity once a sheet that has been
 * visible reaches Hidden. The sheet content can lock the sheet, which makes it refuse every state
 * change while the lock holds. A completed send records an onboarding flag and asks for an in-app
 * review.
 */
package com.alteza.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.animateContentSize
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.coroutines.launch
import unnamed.AppCallbacks
import unnamed.ReceivedFilesSheet
import unnamed.isDebugBuild

class DeepLinkActivity : ComponentActivity() {
  @OptIn(ExperimentalMaterialApi::class)
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    WindowCompat.setDecorFitsSystemWindows(window, false)

    // The referrer is used only for the debug log below.
    val referrer = this.referrer
    if (isDebugBuild()) {
      AppCallbacks.log(">>>DEBUG $referrer")
    }

    val incomingUris = extractUris(intent)
    if (incomingUris.isEmpty()) {
      Toast.makeText(this, "Received no file", Toast.LENGTH_SHORT).show()
      finish()
      return
    }

    // MainActivity uses the same guard, so whichever activity starts first runs initialization.
    if (!isInitialized()) {
      initialize()
    }

    setContent {
      AppTheme {
        ConfigureActivity(this@DeepLinkActivity)
        AppContainer {
          var isLocked by remember { mutableStateOf(false) }

          // While locked, the sheet refuses any state change
          val confirmValueChange = remember { { _: ModalBottomSheetValue -> !isLocked } }
          // Starting Hidden lets the show() call below animate the sheet in. With skipHalfExpanded
          // false, the sheet can also rest half expanded.
          val sheetState = rememberModalBottomSheetState(
            initialValue = ModalBottomSheetValue.Hidden,
            confirmValueChange = confirmValueChange,
            skipHalfExpanded = false,
          )

          val scope = rememberCoroutineScope()

          // Hiding on pause leads through the currentValue effect below to finish(), so a paused
          // share sheet does not linger.
          OnLifecycleEvent { event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
              scope.launch { sheetState.hide() }
            }
          }

          // The Unit key means this runs once when the content enters composition, not on every
          // recomposition.
          LaunchedEffect(Unit) {
            sheetState.show()
          }

          var wasExpanded by remember { mutableStateOf(false) }

          // Close the activity once a sheet that has been shown gets hidden
          LaunchedEffect(sheetState.currentValue) {
            // The first run of this effect sees Hidden before show() has finished. wasExpanded is
            // still false then, so the activity does not close at once. Trace: Hidden (no finish),
            // then HalfExpanded or Expanded (flag set), then Hidden again (finish).
            if (wasExpanded && sheetState.currentValue == ModalBottomSheetValue.Hidden) {
              finish()
            }
            // The flag is set after the finish check, so the step that makes the sheet visible can
            // never trigger finish().
            if (sheetState.currentValue != ModalBottomSheetValue.Hidden) {
              wasExpanded = true
            }
          }

          // The layout's own content is empty; the sheet is the only visible UI.
          ModalBottomSheetLayout(
            sheetContent = {
              val onLockChanged = remember {
                { locked: Boolean ->
                  isLocked = locked
                  if (locked) {
                    AppCallbacks.onSheetLocked()
                  } else {
                    AppCallbacks.onSheetUnlocked()
                  }
                }
              }
              val context = LocalContext.current
              ReceivedFilesSheet(
                incomingUris.map { it.toString() },
                {
                  // A completed send ends the onboarding's sharing step.
                  context.getSharedPreferences("onboarding_state", Context.MODE_PRIVATE).edit().putBoolean("send_completed", true).apply()
                  // runCatching covers only the synchronous creation and request. A failure there
                  // is dropped, so the completed send and the saved flag stay unaffected. The
                  // completion listener runs later, outside this block.
                  runCatching {
                    val manager = ReviewManagerFactory.create(context)
                    val request = manager.requestReviewFlow()
                    request.addOnCompleteListener { task ->
                      if (task.isSuccessful) {
                        val reviewInfo = task.result
                        // launchReviewFlow needs an Activity, so the composition context is cast
                        // to one.
                        manager.launchReviewFlow(context as Activity, reviewInfo)
                      }
                    }
                  }
                },
                { AppCallbacks.reportStatus(it) },
                onLockChanged,
              )
            },
            modifier = Modifier.lockable(isLocked).animateContentSize(),
            sheetState = sheetState,
          ) {}
        }
      }
    }
  }
}
