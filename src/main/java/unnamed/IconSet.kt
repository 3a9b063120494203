package unnamed

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

// Placeholder art: one solid shape each, tinted where they are drawn.

private fun solidIcon(name: String, shape: androidx.compose.ui.graphics.vector.PathBuilder.() -> Unit) =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathBuilder = shape)
    }.build()

/** A phone: a tall rounded-off rectangle. */
val androidIcon: ImageVector = solidIcon("android") {
    moveTo(7f, 2f); horizontalLineTo(17f); verticalLineTo(22f); horizontalLineTo(7f); close()
}

object IconSet {
    /** A folder: a wide rectangle. */
    private val folder = solidIcon("folder") {
        moveTo(2f, 6f); horizontalLineTo(22f); verticalLineTo(20f); horizontalLineTo(2f); close()
    }

    /** A bell: a triangle. */
    private val notifications = solidIcon("notifications") {
        moveTo(12f, 2f); lineTo(21f, 20f); horizontalLineTo(3f); close()
    }

    fun getFolderIcon() = folder
    fun getNotificationsIcon() = notifications
}
