/*
 * Briefly started with an optional notification id extra, it cancels that notification, opens the
 * system downloads view and finishes at once without any UI of its own.
 */
package com.alteza.android

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat

class OpenDownloadsActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val receivedIntent = this.intent
    val bundle = receivedIntent.extras
    if (bundle != null) {
      val notificationId = bundle.getInt("extra:notification_id", -1)

      // Dismiss the notification
      val notificationManager = NotificationManagerCompat.from(this)
      notificationManager.cancel(notificationId)
    }

    val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
    startActivity(intent)
    // Finishing right after forwarding keeps this activity out of the back stack.
    finish()
  }
}
