package com.alteza.android

import android.content.Context
import android.os.Build
import java.io.File

/** Tells whether the device looks rooted: a test-keys build or an su binary on the usual paths. */
class RootStatusProvider(@Suppress("UNUSED_PARAMETER") context: Context) {
    fun isRooted(): Boolean =
        Build.TAGS?.contains("test-keys") == true ||
            listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su").any { File(it).exists() }
}
