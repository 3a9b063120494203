/*
 * Shared Android-side helpers for one process: global state, file utilities, service binding,
 * Compose screens and intent and network lookups. The global application must be assigned before
 * initialize or bindAltezaService runs, because binding goes through it. The two SDK checks decide
 * which permissions PermissionsGuard asks for. PermissionsGuard either shows
 * PermissionRequiredScreen, whose button sends the list back to PermissionsGuard's handler, or
 * renders the app content. The file helpers, service binding, extractUris and the network and
 * PendingIntent builders keep no shared state of their own.
 */
package com.alteza.android

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.provider.OpenableColumns
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.NetworkInterface
import java.net.SocketException

import kotlin.math.abs

import unnamed.AdvertisingManager
import unnamed.IconSet
import unnamed.Log
import unnamed.getAppTheme
import unnamed.isEnabled
import unnamed.pageView
import unnamed.permissionIcon
import unnamed.styledText
import unnamed.touchButton

/**
 * Process-wide context. It must be set before bindAltezaService is called, or the lateinit access
 * throws.
 */
lateinit var application: Application

lateinit var adService: AdvertisingManager

val incomingFilesName = "incoming-files"

val receivedFilesName = "received-files"

/** If running in foreground/visible. */
var isForeground = false

/**
 * Nearly opaque white, alpha 230 of 255 (about 90%), used as the light navigation bar scrim in
 * TransparentBars.
 */
val overlayColor = Color.argb(230, 255, 255, 255)

/**
 * Near-black at alpha 128 of 255 (about 50%), used as the dark navigation bar scrim.
 */
val shadowColor = Color.argb(128, 27, 27, 27)

/** Old Android versions require storage permission, modern (Android 10+) don't. */
val isLegacyStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

/** Checks if Android version requires Notification permission. */
val isNotificationPermissionNeeded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

/**
 * Copies this stream to [out].
 * Notifies on bytes processed.
 */
fun InputStream.copyStream(out: OutputStream, onSaved: (bytes: Long) -> Unit, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    // onSaved receives each chunk's byte count, not a running total, so callers must add the
    // counts themselves for progress; the return value is the sum.
    val buffer = ByteArray(bufferSize)
    var bytesRead = read(buffer)
    var totalBytes = 0L
    // read returns -1 at end of stream, which ends the loop. An empty stream returns 0 without
    // ever calling onSaved.
    while (bytesRead >= 0) {
        out.write(buffer, 0, bytesRead)
        totalBytes += bytesRead

        onSaved.invoke(bytesRead.toLong())
        bytesRead = read(buffer)
    }
    return totalBytes
}

/** Creates a unique filename in a given directory. */
fun uniqueFileName(path: String, fileName: String): String {
    if (isEnabled()) {
        Log.logger(">>>DEBUG " + "pat = $path ... filename = $fileName")
    }
    // lastIndexOf splits at the final dot, so "archive.tar.gz" becomes "archive.tar (2).gz".
    // ".bashrc" has its dot at index 0, giving an empty prefix and " (2).bashrc".
    val dotIndex = fileName.lastIndexOf('.')
    // Names without an extension get the counter appended at the end
    val extension = if (dotIndex >= 0) "." + fileName.substring(dotIndex + 1) else ""
    val filenamePrefix = if (dotIndex >= 0) fileName.substring(0, dotIndex) else fileName
    var suggestedFilename = fileName
    // Numbering starts at 2, so with "photo.jpg" and "photo (2).jpg" present, the loop returns
    // "photo (3).jpg". If the original name is free, it is returned unchanged.
    var i = 2
    while (File("$path/$suggestedFilename").exists()) {
        suggestedFilename = "$filenamePrefix ($i)$extension"
        i++
    }
    return suggestedFilename
}

/**
 * Gets a file name from a Uri that points to a file.
 * This function may query a Content Resolver, meaning it might call an I/O operation.
 */
fun ContentResolver.resolveFileName(uri: Uri): String? {
    return when (uri.scheme) {
        "content" -> {
            // A null cursor, an empty cursor, or a missing DISPLAY_NAME column all end as null:
            // getColumnIndexOrThrow or getString throws and runCatching turns that into null.
            runCatching {
                query(uri, null, null, null, null)
                    ?.use { cursor ->
                        cursor.moveToFirst()

                        with(OpenableColumns.DISPLAY_NAME) {
                            cursor.getString(cursor.getColumnIndexOrThrow(this))
                        }
                    }
            }.getOrNull()
        }
        else -> uri.path?.let { File(it).name }
    }
}

/**
 * BIND_AUTO_CREATE starts the service if it is not running. The binding is made on the application
 * context, so it is tied to the process rather than to any activity.
 */
fun bindAltezaService() {
    application.bindService(Intent(application, AltezaService::class.java),
        object: ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                // A binder that is not a LocalBinder makes the safe cast yield null, and the
                // service is then not moved to the foreground.
                val serviceBinder = binder as? AltezaService.LocalBinder
                // get initialized service instance
                serviceBinder?.let {
                    val altezaService = it.getService()!!
                    altezaService.startAsForeground()
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
            }
        }, Context.BIND_AUTO_CREATE)
}

/**
 * Set before the bind call, so isInitialized reports true as soon as initialize runs, whether or
 * not the connection has arrived.
 */
private var serviceBound = false

/** True once an activity of this process has bound the service. */
fun isInitialized() = serviceBound

/** Binds the service that installs the notification callbacks, once per process. */
fun initialize() {
    serviceBound = true
    bindAltezaService()
}

/**
 * In the Initial pass this parent sees pointer events before its children. Any change with
 * horizontal movement is consumed there, so descendants get horizontal drags already consumed,
 * while vertical-only moves pass through. With performClick false, the modifier is returned
 * unchanged.
 */
internal fun Modifier.lockable(performClick: Boolean) = if (performClick) {
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                event.changes.forEach {
                    if (abs(it.positionChange().x) > 0) {
                        it.consume()
                    }
                }
            }
        }
    }
} else {
    this
}

@Composable
internal fun AppTheme(content: @Composable () -> Unit) {
    // The suppression is needed for the deprecated rememberRipple call to compile; it supplies the
    // ripple indication to everything in content.
    @Suppress("DEPRECATION_ERROR")
    CompositionLocalProvider(
        LocalIndication provides rememberRipple(),
    ) {
        content()
    }
}

/** Simplified events handling */
@Composable
internal fun LifecycleEvents(eventHandler: (event: Lifecycle.Event) -> Unit) {
    // Holding the handler in updated state lets the registered observer always call the latest
    // lambda without re-registering it on recomposition.
    val currentEventHandler = rememberUpdatedState(eventHandler)
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Keyed on the lifecycle, so a new owner gets a new observer. onDispose removes the old one,
    // so an observer is not left attached after the composable leaves.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
            currentEventHandler.value(event)
        }
        lifecycle.addObserver(observer)

        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
}

@OptIn(ExperimentalPermissionsApi::class)
@Composable
internal fun PermissionsGuard(content: @Composable () -> Unit) {
    // The two SDK ranges (below 29, and 33 and up) do not overlap, so the list holds at most one
    // permission. It is empty on Android 10 to 12, where content is shown directly.
    val permissionsList = buildList {
        // Need permission to write to shared storage on pre-Android 10 devices
        if (isLegacyStorage) {
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        // Android 13 required this one
        if (isNotificationPermissionNeeded) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    val permissionsState = rememberMultiplePermissionsState(permissionsList)
    val context = LocalContext.current
    val onClickHandler: (List<String>) -> Unit = {
        if (permissionsState.shouldShowRationale) {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", context.packageName, null)
                }
            )
        } else {
            permissionsState.launchMultiplePermissionRequest()
        }
    }

    if (permissionsList.isNotEmpty() && !permissionsState.allPermissionsGranted) {
        Column {
            PermissionRequiredScreen(permissionsList, onClickHandler)
        }
    } else if (permissionsList.isNotEmpty() && !permissionsState.allPermissionsGranted) {
    } else {
        content()
    }
}

@Composable
internal fun PermissionRequiredScreen(
    permissions: List<String>,
    onGrantPermissionClick: (permissionsList: List<String>) -> Unit,
) {
    pageView("/permission-required")

    val paddingDefault = 24.dp
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(getAppTheme().backgroundColor)
            .systemBarsPadding()
    ) {
        val maxWidthDp = maxWidth
        // For example, a width of 411dp gets a 90dp top gap, while 360dp gets 16dp.
        val padding = if (maxWidthDp > 400.dp) {
            90.dp
        } else {
            16.dp
        }
        Column(
            modifier = Modifier.padding(paddingDefault)
        ) {
            Spacer(modifier = Modifier.height(padding))

            // Legacy storage and notification permission never apply on the same device, so
            // exactly one heading and description pair below is shown, matching this icon.
            if (isLegacyStorage) {
                permissionIcon(IconSet.getFolderIcon())
            } else {
                permissionIcon(IconSet.getNotificationsIcon())
            }
            Spacer(modifier = Modifier.height(32.dp))

            if (isLegacyStorage) {
                styledText("File access required", color = getAppTheme().accentColor)
                Spacer(modifier = Modifier.height(16.dp))
                styledText("Alteza needs this permission in order to save received files")
            }

            if (isNotificationPermissionNeeded) {
                styledText("Notification access required", color = getAppTheme().accentColor)
                Spacer(modifier = Modifier.height(16.dp))
                styledText("Alteza needs this in order to notify you about incoming files")
            }

            // The weighted spacer takes the leftover height, pinning the button to the bottom of
            // the column.
            Spacer(modifier = Modifier.weight(1f))

            touchButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    onGrantPermissionClick(permissions)
                },
                color = getAppTheme().iconTint
            )
        }
    }
}

@Composable
internal fun ComponentActivity.TransparentBars() {
    val isDark = isSystemInDarkTheme()
    // Keyed on the dark-theme flag, so edge-to-edge styling is re-applied when the system theme
    // flips. The status bar stays fully transparent, while the navigation bar uses overlayColor in
    // light mode and shadowColor in dark mode.
    DisposableEffect(isDark) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                Color.TRANSPARENT,
                Color.TRANSPARENT,
            ) { isDark },
            navigationBarStyle = SystemBarStyle.auto(
                overlayColor,
                shadowColor,
            ) { isDark },
        )
        // Nothing to undo: the bar styling stays on the window.
        onDispose {}
    }
}

/**
 * ACTION_SEND yields a one-element list, or an empty list when no stream is attached.
 * ACTION_SEND_MULTIPLE yields all attached URIs. Every other action yields an empty list.
 */
internal fun extractUris(intent: Intent) = when (intent.action) {
    Intent.ACTION_SEND -> {
        intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { listOf(it) } ?: emptyList()
    }
    Intent.ACTION_SEND_MULTIPLE -> {
        (intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: listOf()).toList()
    }
    else -> emptyList()
}


// Check if hotspot is enabled. Requires try/catch as isWifiApEnabled is a hidden method.
internal fun isHotspotEnabled(wifiManager: WifiManager): Boolean {
    // Any failure in the reflective call, such as a missing method, denied access or a non-Boolean
    // result, becomes null and the function reports false.
    runCatching {
        wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
            .also { it.isAccessible = true }
            .invoke(wifiManager) as Boolean
    }.getOrNull()?.let {
        return it
    }
    return false
}

internal fun getWifiIpAddress(): String? {
    try {
        // Only interfaces named with a "wlan" prefix are searched, and the first non-loopback IPv4
        // address found is returned. No match, or a SocketException, gives null.
        val interfaces = NetworkInterface.getNetworkInterfaces()
        while (interfaces.hasMoreElements()) {
            val networkInterface = interfaces.nextElement()
            if (!networkInterface.name.startsWith("wlan")) {
                continue
            }
            val addresses = networkInterface.inetAddresses
            while (addresses.hasMoreElements()) {
                val address = addresses.nextElement()
                // IPv4 addresses are 4 bytes long
                if (!address.isLoopbackAddress && address.address.size == 4) {
                    return address.hostAddress
                }
            }
        }
    } catch (ex: SocketException) {
        if (isEnabled()) {
            Log.logger(">>>DEBUG " + ex.stackTrace.joinToString("\n"))
        }
    }
    return null
}

internal fun createOpenDownloadsIntent(context: Context, notificationId: Int) =
    Intent(context, OpenDownloadsActivity::class.java).apply {
        // The notification id travels under this extra key, so the opened activity receives which
        // notification it came from.
        putExtra("extra:notification_id", notificationId)
    }

internal fun createOpenDownloadsPendingIntent(context: Context, intent: Intent): PendingIntent {
    // PendingIntent matching ignores extras, so the request code taken from the intent's hash
    // keeps separate intents apart when their hashes differ. FLAG_UPDATE_CURRENT replaces the
    // extras of a matching PendingIntent, and FLAG_IMMUTABLE states mutability as Android 12 and
    // later require.
    return PendingIntent.getActivity(
        context,
        intent.hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}
