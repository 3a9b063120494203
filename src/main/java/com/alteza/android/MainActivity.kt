/*
 * Performs app initialization when it has not yet run, draws edge to edge, and composes the home
 * screen inside the same theme and container wrapper used by DeepLinkActivity.
 */
package com.alteza.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    WindowCompat.setDecorFitsSystemWindows(window, false)

    if (!isInitialized()) {
      initialize()
    }

    enableEdgeToEdge()

    setContent {
      AppTheme {
        ConfigureActivity(this@MainActivity)
        AppContainer {
          HomeScreen()
        }
      }
    }
  }
}
