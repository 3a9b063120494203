/*
 * Holds this device's operating system name, version and model.
 */
package unnamed

data class ThisDevice(
    val os_name: String,
    val os_version: String,
    val model: String
)
