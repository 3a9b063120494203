/*
 * Runs an Android service that turns the app's file-transfer events into notifications. On
 * creation it briefly enters the foreground with a "starting" notification. It then installs
 * lambdas on SharedState that other code calls: sending start, progress and end, and receiving
 * progress and dismissal, each re-post or remove a foreground notification with id 10. Received
 * files produce a separate, dismissible notification with sound on a high-importance channel.
 * Binding hands back a LocalBinder holding a weak reference to the service.
 */
package com.alteza.android

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import graphics.toArgb
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import resources.Drawables
import unnamed.SharedState
import unnamed.backgroundScope
import unnamed.appTheme
import unnamed.isDebug

class AltezaService : Service() {

    /**
     * Binder returned from onBind; it keeps a weak reference to this service.
     */
    private val binder = LocalBinder()

    /**
     * Briefly promotes the service to the foreground and drops it again after a short delay.
     */
    fun startAsForeground() {
        // The channel has to exist before startForeground posts to it, since on Android 8 and
        // later a notification on a missing channel is not shown.
        val incomingFilesChannel = NotificationChannelCompat.Builder(incomingFilesName, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("File transfers")
                .setDescription("Notifies you about ongoing file transfers")
                .build()
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.createNotificationChannel(incomingFilesChannel)
        if (isDebug) {
            SharedState.logger(">>>DEBUG AltezaService.startForeground()")
        }
        // Id 10 is shared by every foreground notification in this service, so each later
        // startForeground call replaces this one rather than adding another.
        startForeground(10, NotificationCompat.Builder(this, incomingFilesName)
                .setAutoCancel(false)
                .setColor(toArgb(appTheme.primaryColor))
                .setSmallIcon(Drawables.notificationIcon)
                .setContentTitle("Alteza is starting")
                .build())

        // Runs on backgroundScope, so the caller does not wait. After 50 ms the service leaves the
        // foreground, and STOP_FOREGROUND_REMOVE takes the "starting" notification down with it.
        backgroundScope.launch {
            delay(50)
            if (isDebug) {
                SharedState.logger(">>>DEBUG AltezaService.stopForeground() (after delay)")
            }
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }


    /**
     * Each bind refreshes the weak reference, so LocalBinder.getService returns this instance
     * while it is alive.
     */
    override fun onBind(intent: Intent?): IBinder {
        binder.setService(this)
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        startAsForeground()
        if (isDebug) {
            SharedState.logger(">>>DEBUG AltezaService.onCreate")
        }

        val incomingFilesChannel = NotificationChannelCompat.Builder(incomingFilesName, NotificationManagerCompat.IMPORTANCE_LOW)
            .setName("File transfers")
            .setDescription("Notifies you about ongoing file transfers")
            .build()
        NotificationManagerCompat.from(this).createNotificationChannel(incomingFilesChannel)

        // Each lambda captures this service and replaces whatever SharedState held before, so the
        // instance whose onCreate ran last receives all later events.
        SharedState.onSendingFilesStarted = {
            if (isDebug) {
                SharedState.logger(">>>DEBUG AltezaService.startForeground()")
            }
            startForeground(10, NotificationCompat.Builder(this, incomingFilesChannel.id)
                .setAutoCancel(false)
                .setColor(toArgb(appTheme.primaryColor))
                .setSmallIcon(Drawables.notificationIcon)
                .setOngoing(true)
                .setProgress(100, 0, true)
                .setContentTitle("Sending starting...")
                .build())
        }

        // The value is drawn against a maximum of 100. For example, 40 shows a determinate bar 40%
        // full.
        SharedState.onSendingFilesProgress = {
            if (isDebug) {
                SharedState.logger(">>>DEBUG AltezaService.startForeground()")
            }
            startForeground(10, NotificationCompat.Builder(this, incomingFilesChannel.id)
                .setAutoCancel(false)
                .setColor(toArgb(appTheme.primaryColor))
                .setSmallIcon(Drawables.notificationIcon)
                .setOngoing(true)
                .setProgress(100, it, false)
                .setContentTitle("Sending file(s)")
                .build())
        }

        SharedState.onSendingFilesEnded = {
            if (isDebug) {
                SharedState.logger(">>>DEBUG AltezaService.onSendingFilesEnded()")
            }
            stopForeground(STOP_FOREGROUND_REMOVE)
        }

        // A null progress gives an indeterminate bar: null becomes setProgress(100, 0, true),
        // while 65 becomes setProgress(100, 65, false).
        SharedState.notifyReceivingProgress = { progress ->
            if (isDebug) {
                SharedState.logger(">>>DEBUG notifyReceivingProgress($progress)")
            }
            if (isDebug) {
                SharedState.logger(">>>DEBUG AltezaService.startForeground()")
            }
            startForeground(10, NotificationCompat.Builder(this, incomingFilesChannel.id)
                .setAutoCancel(false)
                .setColor(toArgb(appTheme.primaryColor))
                .setSmallIcon(Drawables.notificationIcon)
                .setOngoing(true)
                .setProgress(100, progress ?: 0, progress == null)
                .setContentTitle("Incoming file")
                .build())

        }

        // Removes whichever notification currently holds id 10, incoming or outgoing, because both
        // share that id.
        SharedState.dismissIncomingNotification = {
            if (isDebug) {
                SharedState.logger(">>>DEBUG AltezaService.stopForeground()")
            }
            stopForeground(STOP_FOREGROUND_REMOVE)
        }

        // Expects a non-empty list of URI strings. The text below always reads uris[0] once
        // permission is granted.
        SharedState.notifyReceivedFiles = { uris ->
            if (isDebug) {
                SharedState.logger(">>>DEBUG notifyReceivedFiles()")
            }
            val intentId = uris.hashCode()
            val canViewFile = uris.size == 1 && canViewFile(uris[0].toUri())
            val audioUri = "android.resource://$packageName/raw/download_complete".toUri()

            val receivedFilesChannel = NotificationChannelCompat.Builder(receivedFilesName, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setSound(audioUri, AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
                )
                .setName("Received files")
                .setDescription("Notifies you when files are received")
                .build()
            NotificationManagerCompat.from(this).createNotificationChannel(receivedFilesChannel)

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // Without POST_NOTIFICATIONS granted, nothing is posted, though the channel above
                // has still been created.
                val notificationManagerCompat = NotificationManagerCompat.from(this)
                val builder = NotificationCompat.Builder(this, receivedFilesName)
                    .setAutoCancel(true)
                    .setColor(toArgb(appTheme.primaryColor))
                    .setSmallIcon(Drawables.notificationIcon)
                    .setOngoing(false)
                    .setContentTitle(if (uris.size == 1) "File received" else "${uris.size} files received")
                    .setContentText(buildString {
                        // The display name comes from SharedState.nameOfFile. For example, three
                        // URIs give "<first name> and 2 more" under the title "3 files received".
                        append(SharedState.nameOfFile.invoke(uris[0]))
                        if (uris.size > 1) {
                            append(" and ${uris.size - 1} more")
                        }
                    })
                    .setSound(audioUri)
                    .setContentIntent(createOpenDownloadsPendingIntent(this, createOpenDownloadsIntent(this, intentId)))
                    .addAction(Drawables.notificationIcon, "Downloads", createOpenDownloadsPendingIntent(this, createOpenDownloadsIntent(this, intentId)))
                    .apply {
                        if (canViewFile) {
                            // Tapping goes through ViewFileActivity with intentId, so that
                            // activity can cancel this notification before opening the file.
                            addAction(Drawables.notificationIcon, "Open", createOpenDownloadsPendingIntent(this@AltezaService, createViewIntent(uris[0].toUri(), intentId)))
                        }
                    }
                    .build()

                // This is posted under intentId rather than 10, so it stays apart from the
                // foreground notification and is not removed by stopForeground.
                notificationManagerCompat.notify(intentId, builder)
            }
        }
    }

    /**
     * Only logs; the returned start mode is the Service default.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (isDebug) {
            SharedState.logger(">>>DEBUG AltezaService.onStartCommand")
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * True when at least one installed activity resolves ACTION_VIEW for the URI. The result
     * decides whether the Open action appears.
     */
    private fun canViewFile(uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        return intent.resolveActivity(packageManager) != null
    }

    /**
     * The extra key must match the one ViewFileActivity reads to cancel the notification.
     */
    private fun createViewIntent(uri: Uri, intentId: Int): Intent {
        return Intent(this, ViewFileActivity::class.java).apply {
            data = uri
            putExtra("extra:notification_id", intentId)
        }
    }

    /**
     * Holds the service weakly, so a binder kept by a client does not keep the service reachable.
     * getService returns null before setService or once the service is collected.
     */
    class LocalBinder : Binder() {
        private var serviceRef: WeakReference<AltezaService>? = null

        fun getService(): AltezaService? = serviceRef?.get()
        fun setService(service: AltezaService) {
            serviceRef = WeakReference(service)
        }
    }
}
