package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * Stand-in for Android's MediaStore provider, which Robolectric lacks: insert a row (its file is
 * the DATA path when one is given, else a file of its own), open it for writing and reading, query
 * its DISPLAY_NAME and SIZE, and give its length through an asset file descriptor.
 */
class MediaStoreStandIn : ContentProvider() {
    private class Row(val name: String, val file: File)

    private val rows = mutableMapOf<Long, Row>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "file$id"
        @Suppress("DEPRECATION")
        val file = values?.getAsString(MediaStore.MediaColumns.DATA)?.let(::File)
            ?: File(context!!.getExternalFilesDir("media"), "$id")
        file.parentFile?.mkdirs()
        file.createNewFile()
        rows[id] = Row(name, file)
        return ContentUris.withAppendedId(uri, id)
    }

    private fun row(uri: Uri) = rows[ContentUris.parseId(uri)] ?: throw java.io.FileNotFoundException("$uri")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(row(uri).file, ParcelFileDescriptor.parseMode(mode))

    // A known length caps what ContentResolver.openOutputStream writes (a new row has 0), so only
    // reads are given one.
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor =
        AssetFileDescriptor(openFile(uri, mode), 0, if (mode == "r") row(uri).file.length() else AssetFileDescriptor.UNKNOWN_LENGTH)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
        val columns = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE)
        return MatrixCursor(columns).apply { row(uri).let { addRow(arrayOf<Any>(it.name, it.file.length())) } }
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
