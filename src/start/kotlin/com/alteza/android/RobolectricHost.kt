package com.alteza.android

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.MediaStoreStandIn

/**
 * What Android itself does for the app and Robolectric leaves out: it hands bindService the real
 * AltezaService, lets the user allow notifications, and serves MediaStore (the stand-in in stubs/).
 */
object RobolectricHost {
    val app: AltezaApp get() = ApplicationProvider.getApplicationContext()

    /** Makes bindService connect the activities to a created AltezaService, as Android does. */
    fun serveAltezaService(): AltezaService {
        val service = Robolectric.buildService(AltezaService::class.java).create().get()
        val binder = service.onBind(Intent(app, AltezaService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AltezaService::class.java), binder)
        return service
    }

    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    fun serveMediaStore(): MediaStoreStandIn =
        Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create(MediaStore.AUTHORITY).get()

    /** Runs what the main thread has queued, as Android's main loop would. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The texts an activity's Compose content shows, top to bottom. */
    fun screenTexts(root: View): List<String> {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        fun find(view: View) {
            if (view is ViewRootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
            if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
        }
        find(root)
        return texts
    }
}
