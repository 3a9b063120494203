/*
 * Acts as a pass-through opened from the received-files notification. It cancels the notification
 * whose id arrives in the extras, hands the intent's data URI to an ACTION_VIEW handler, and
 * finishes.
 */
package com.alteza.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat

class ViewFileActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.extras?.let { bundle ->
            val intentId = bundle.getInt("extra:notification_id", -1)
            NotificationManagerCompat.from(this).cancel(intentId)
        }

        val uri = intent.data
            ?: run {
                finish()
                return
            }

        startActivity(createViewIntent(uri))
        finish()
    }

    private fun createViewIntent(uri: Uri): Intent {
        return Intent(Intent.ACTION_VIEW, uri).apply {
            flags += Intent.FLAG_ACTIVITY_NEW_TASK
            flags += Intent.FLAG_GRANT_READ_URI_PERMISSION
            flags += Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
    }

    companion object
}
