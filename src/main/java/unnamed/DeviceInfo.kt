/*
 * Holds a device's display name and type.
 */
package unnamed

data class DeviceInfo(
    val deviceName: String,
    val deviceType: DeviceType
)
