/*
 * Tests the app's HTTPS upload endpoint from end to end. upload() starts the app's service and
 * media store through RobolectricHost, waits until SharedState.cachedInteger holds the server's
 * port, and posts a multipart form with a files_count header and an optional total_size header.
 * stored() reads back one MediaStore row's display name and bytes by id; the tests expect rows
 * numbered from 1 in upload order. The tests then check the reply body, the stored files, the
 * notification, numbered names on the path below Android 10, and the activities behind the
 * notification's actions.
 */
package com.alteza.android

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import unnamed.SharedState

/** The app's HTTPS server storing uploads into Downloads, and the notification that follows. */
@RunWith(AndroidJUnit4::class)
class ReceiveTest {
    /**
     * A getter, so each use takes the notification manager's current shadow.
     */
    private val notifications get() = shadowOf(RobolectricHost.app.getSystemService(NotificationManager::class.java))

    private val trustAll = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
    }

    /** Posts [files] to the running app's /send-file as a plain HTTPS client (curl -k) would; the reply. */
    private fun upload(vararg files: Pair<String, ByteArray>, totalSize: String? = files.sumOf { it.second.size }.toString()): String {
        RobolectricHost.serveAltezaService()
        RobolectricHost.serveMediaStore()
        RobolectricHost.allowNotifications()
        // The server publishes its port here once it listens, so the URL below can only be built
        // after this wait.
        RobolectricHost.idleUntil("the app's server") { SharedState.cachedInteger != null }
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }
        val client = OkHttpClient.Builder().sslSocketFactory(tls.socketFactory, trustAll).hostnameVerifier { _, _ -> true }.build()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            // Parts are named file_0, file_1 and so on, in argument order, each with its file
            // name.
            files.forEachIndexed { i, (name, bytes) -> addFormDataPart("file_$i", name, bytes.toRequestBody()) }
        }.build()
        val request = Request.Builder().url("https://127.0.0.1:${SharedState.cachedInteger}/send-file").post(body)
            .header("files_count", files.size.toString())
            .apply { totalSize?.let { header("total_size", it) } }.build()
        // The blocking call runs on its own thread, so this thread can keep idling the main looper
        // until the reply is done. get() then returns the body or rethrows the call's failure.
        val reply = Executors.newSingleThreadExecutor().submit<String> { client.newCall(request).execute().body!!.string() }
        RobolectricHost.idleUntil("the upload") { reply.isDone }
        return reply.get()
    }

    private fun stored(id: Long): Pair<String, ByteArray> {
        val uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id)
        val resolver = RobolectricHost.app.contentResolver
        // The cursor must be moved to its first row before a column can be read. The !! fails the
        // test if the row is missing.
        val name = resolver.query(uri, null, null, null, null)!!.use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) }
        return name to resolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    @Test
    fun twoUploadedFilesLandInDownloadsAndAreNotified() {
        // The second payload repeats the byte pattern 0 to 255 through toByte's wraparound, so 256
        // becomes 0.
        val reply = upload("notes.txt" to "alpha".toByteArray(), "photo.jpg" to ByteArray(3000) { it.toByte() })
        assertEquals("Ok", reply)
        assertEquals("notes.txt", stored(1).first)
        assertArrayEquals("alpha".toByteArray(), stored(1).second)
        assertEquals("photo.jpg", stored(2).first)
        assertArrayEquals(ByteArray(3000) { it.toByte() }, stored(2).second)
        // Both files produce exactly one notification. Its text names the first file and counts
        // the rest: 2 files give "and 1 more".
        val notification = notifications.allNotifications.single()
        assertEquals("2 files received", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("notes.txt and 1 more", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(listOf("Downloads"), notification.actions.map { it.title })
    }

    @Test
    fun aRequestWithoutTotalSizeStillStoresItsFile() {
        // Leaving out total_size still stores the file, and a single file gives the title "File
        // received".
        assertEquals("Ok", upload("report.pdf" to "%PDF".toByteArray(), totalSize = null))
        assertEquals("report.pdf", stored(1).first)
        assertEquals("File received", notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TITLE))
    }

    @Test
    fun aNonNumericTotalSizeGetsAnErrorReplyInsteadOfOk() {
        // A non-numeric total_size gets an empty body instead of "Ok".
        assertEquals("", upload("report.pdf" to "%PDF".toByteArray(), totalSize = "four"))
    }

    @Test
    fun belowAndroid10ASecondFileOfTheSameNameIsNumbered() {
        // Forcing SDK_INT to 28 takes the path that writes into the public Downloads directory.
        // The finally block restores 35 even if the upload throws, so later tests do not run with
        // 28.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            upload("photo.jpg" to byteArrayOf(1), "photo.jpg" to byteArrayOf(2))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        @Suppress("DEPRECATION")
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertArrayEquals(byteArrayOf(1), File(downloads, "photo.jpg").readBytes())
        // The second file with the same name gets " (2)" before its extension.
        assertArrayEquals(byteArrayOf(2), File(downloads, "photo (2).jpg").readBytes())
    }

    @Test
    fun notificationActionsCancelTheNotificationAndOpenDownloadsOrTheFile() {
        val manager = RobolectricHost.app.getSystemService(NotificationManager::class.java)!!
        // The notification is posted first, so the activity's cancel of id 7, passed in the extra,
        // can be observed.
        manager.notify(7, Notification.Builder(RobolectricHost.app, "received-files").build())
        val downloads = Robolectric.buildActivity(OpenDownloadsActivity::class.java,
            Intent().putExtra("extra:notification_id", 7)).setup().get()
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(downloads).nextStartedActivity.action)
        assertTrue(downloads.isFinishing)
        assertNull(notifications.getNotification(7))

        manager.notify(8, Notification.Builder(RobolectricHost.app, "received-files").build())
        // The file is never opened; the viewer only forwards the Uri.
        val file = android.net.Uri.fromFile(File("notes.txt"))
        val viewer = Robolectric.buildActivity(ViewFileActivity::class.java,
            Intent().setData(file).putExtra("extra:notification_id", 8)).setup().get()
        assertEquals(file, shadowOf(viewer).nextStartedActivity.data)
        assertNull(notifications.getNotification(8))
        // Without a data Uri, the viewer finishes and starts nothing.
        val noFile = Robolectric.buildActivity(ViewFileActivity::class.java, Intent()).setup().get()
        assertTrue(noFile.isFinishing)
        assertNull(shadowOf(noFile).nextStartedActivity)
    }
}
