/*
 * Exposes the generated notification icon resource id as a plain property.
 */
package resources

import network.R

object Drawables {
    val notificationIcon = R.drawable.notification_icon
}
