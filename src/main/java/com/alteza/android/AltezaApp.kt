/*
 * Sets up the process at startup: installs a crash handler, measures the screen and fills the
 * shared state singleton with Android-specific lambdas and objects that shared code calls later,
 * such as device id, VPN check, file size, name and input, saving incoming files to Downloads and
 * IP lookup. After that, a background coroutine records the first launch once, and the advertising
 * server is started. ConnectivityWatcher turns connectivity broadcasts into ListenerRegistry
 * notifications carrying the current IP. It registers its receiver in onStart and unregisters it
 * in onStop, so those calls must come in pairs.
 */
package com.alteza.android

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.format.Formatter
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntSize
import androidx.core.content.getSystemService
import com.russhwolf.settings.SharedPreferencesSettings
import io.ktor.util.asStream
import io.ktor.utils.io.streams.asInput
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import network.R
import unnamed.AdvertisingManager
import unnamed.DeviceInfo
import unnamed.Platform
import unnamed.EmojiLists
import unnamed.FileUploadServer
import unnamed.ListenerRegistry
import unnamed.MulticastChannel
import unnamed.SharedState
import unnamed.SimpleAnalytics
import unnamed.ThisDevice
import unnamed.backgroundScope
import unnamed.AppBootstrap
import unnamed.preferences
import unnamed.Log
import unnamed.putUrlParam
import unnamed.runInIo

class AltezaApp : Application() {
    override fun onCreate() {
        // Set first because several lambdas stored below read `application` whenever they are
        // invoked.
        application = this
        AppBootstrap.installCrashHandler()
        super.onCreate()
        val wifiManager = getSystemService<WifiManager>()!!
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val height: Int
        val width: Int
        // API 30 and up reads the current window bounds, while older versions read the display's
        // real metrics; the resulting width and height only feed the analytics handler below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            height = windowManager.currentWindowMetrics.bounds.height()
            width = windowManager.currentWindowMetrics.bounds.width()
        } else {
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(displayMetrics)
            height = displayMetrics.heightPixels
            width = displayMetrics.widthPixels
        }
        // Parsed once on first request, then reused
        var emojiLists: EmojiLists? = null

        SharedState.instance.run {
            defaultString = { "Is rooted? " + RootStatusProvider(application).isRooted() }
            platformId = { Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID) }
            // Yields false when there is no active network or it reports no capabilities.
            checkIfVpnEnabled = {
                (applicationContext.getSystemService(ConnectivityManager::class.java))!!.let { cm ->
                    cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
                }
            }
            configureHttpEngine = AppBootstrap::configureTrustAll
            userSettings = SharedPreferencesSettings.Factory(application).create()
            // This lambda and the next read LocalView.current, so they can only be invoked inside
            // a composition; the referrer lambda yields null when the activity has no referrer.
            currentViewPortSize = { IntSize(LocalView.current.width, LocalView.current.height) }
            currentReferrer = { (LocalView.current.context as Activity).referrer?.authority }
            emojiList = {
                if (emojiLists == null) {
                    val reader = BufferedReader(InputStreamReader(resources.openRawResource(R.raw.emojis)))
                    val text = reader.use { it.readText() }
                    emojiLists = Json { ignoreUnknownKeys = true }.decodeFromString(text)
                }
                emojiLists!!
            }
            thisDevice = ThisDevice("Android", Build.VERSION.RELEASE, Build.MODEL)
            handler = SimpleAnalytics("Android", width, height, "mobile", System.getProperty("os.arch")!!, "Android", Build.VERSION.RELEASE)
            generateUuid = { UUID.randomUUID().toString() }
            // The double-bang throws if the resolver returns no name for the URI.
            nameOfFile = { contentResolver.resolveFileName(Uri.parse(it))!! }
            observeMyIp = ConnectivityWatcher(this, this@AltezaApp)
            sizeOfFileInBytes = { uri ->
                if (uri.startsWith("content://")) {
                    application.contentResolver.openAssetFileDescriptor(Uri.parse(uri), "r")!!.use { it.length }
                } else {
                    check(uri.startsWith("file://")) { "Unknown uri $uri" }
                    File(Uri.parse(uri).path ?: uri).length()
                }
            }
            openInput = { uri -> contentResolver.openInputStream(Uri.parse(uri))!!.buffered().asInput() }
            multicast = MulticastChannel("224.0.0.5", 5000)
            // The received value is ignored; NEW_TASK is required because the activity is started
            // from the Application context rather than an Activity.
            onFileReceived = { _ ->
                startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).apply {
                    flags += Intent.FLAG_ACTIVITY_NEW_TASK
                    flags += Intent.FLAG_GRANT_READ_URI_PERMISSION
                    flags += Intent.FLAG_ACTIVITY_CLEAR_TOP
                })
            }
            // On Android Q and later, the target folder is given as a Downloads relative path and
            // naming is left to MediaStore. Below Q, an explicit file path is built from
            // uniqueFileName in the public Downloads directory. Both streams are closed by use,
            // and the lambda returns the inserted content URI as a string.
            saveIncomingFile = { fileName, input, onProgress ->
                if (Log.isDebug) {
                    SharedState.instance.printer(">>>DEBUG saveIncomingFile()")
                }
                val contentValues = ContentValues()
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                } else {
                    val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val name = uniqueFileName(downloads.path, fileName)
                    @Suppress("DEPRECATION")
                    contentValues.put(MediaStore.MediaColumns.DATA, File(downloads, name).path)
                }
                val uri = this@AltezaApp.contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues)!!
                input.asStream().use { inputStream ->
                    this@AltezaApp.contentResolver.openOutputStream(uri)!!.use { outputStream ->
                        inputStream.copyStream(outputStream, onProgress)
                    }
                    // Last expression of the use block, so it becomes the return value of
                    // saveIncomingFile.
                    uri.toString()
                }
            }
            myIp = {
                when {
                    // With the hotspot on, the address comes from getWifiIpAddress. Otherwise the
                    // WifiManager integer is used, where 0 means no address and maps to null.
                    isHotspotEnabled(wifiManager) -> getWifiIpAddress()
                    else -> wifiManager.connectionInfo.ipAddress.run { if (this == 0) null else Formatter.formatIpAddress(this) }
                }
            }
            createHttpServer = { FileUploadServer() }
            myDeviceInfo = { DeviceInfo(Build.MANUFACTURER + " " + Build.MODEL, Platform.Android) }
        }
        // The stored flag defaults to true, so a missing key counts as first launch. Once the
        // event is tracked, the flag is written false and the install time is stored, so later
        // launches skip this block.
        backgroundScope.launch {
            if (preferences.getBoolean("is_first_launch", true)) {
                if (Log.isDebug) {
                    SharedState.instance.printer(">>>DEBUG First launch")
                }
                SharedState.handler.trackEvent("first_launch")
                runInIo { preferences -> with(preferences) {
                    putBoolean("is_first_launch", false)
                    putUrlParam("installation_time", Clock.System.now())
                } }
            }
        }
        // Created only after SharedState is fully filled.
        adService = AdvertisingManager()
        adService.startServer()
    }

    // Notifies listeners of the current IP whenever connectivity changes
    class ConnectivityWatcher(private val b: SharedState, private val app: AltezaApp) : ListenerRegistry() {
        /**
         * On each broadcast, myIp is recomputed, so listeners get the fresh value, which may be
         * null.
         */
        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                notifyListeners(b.myIp())
            }
        }

        override fun onStart() {
            // Registered at runtime with the app context; the receiver stays active until onStop.
            app.registerReceiver(receiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        }

        override fun onStop() {
            // unregisterReceiver throws IllegalArgumentException if onStart has not registered
            // this receiver first.
            app.unregisterReceiver(receiver)
        }
    }
}
