package app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.alteza.android.PermissionRequiredScreen
import com.alteza.android.PermissionsActivity
import com.alteza.android.isLegacyStorage
import com.alteza.android.isNotificationPermissionNeeded

/**
 * What the app still lacks: storage below API 29 (Android 10), notifications from API 33
 * (Android 13). The same API levels as PermissionsGuard's list.
 */
data class PermissionStatus(
    @JvmField val needsStorage: Boolean,
    @JvmField val needsNotifications: Boolean,
) {
    /** The permissions to ask for, in the order PermissionsGuard asks for them. */
    val missingPermissions: List<String>
        get() = buildList {
            if (needsStorage) add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (needsNotifications) add(Manifest.permission.POST_NOTIFICATIONS)
        }
}

object PermissionChecks {
    @JvmStatic
    fun currentStatus(context: Context) = PermissionStatus(
        needsStorage = isLegacyStorage && !context.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        needsNotifications = isNotificationPermissionNeeded && !context.isGranted(Manifest.permission.POST_NOTIFICATIONS),
    )

    /** True when any of the kinds asked about is missing. */
    @JvmStatic
    fun isMissingPermissions(context: Context, storage: Boolean, notifications: Boolean): Boolean {
        val status = currentStatus(context)
        return (storage && status.needsStorage) || (notifications && status.needsNotifications)
    }

    private fun Context.isGranted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

/** The request code PermissionsActivity.onRequestPermissionsResult answers to. */
private const val REQUEST_CODE = 100

/**
 * PermissionsActivity's content: the permission-required screen for what is still missing, read
 * from the activity's permissionState so it follows every re-check. Its button asks for them.
 */
class PermissionsContent(activity: PermissionsActivity, changed: Int) : ScreenContent({
    val missing = activity.permissionState.value.missingPermissions
    if (missing.isNotEmpty()) {
        PermissionRequiredScreen(missing) { permissions ->
            ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), REQUEST_CODE)
            activity.requestedOnce = true
        }
    }
})
