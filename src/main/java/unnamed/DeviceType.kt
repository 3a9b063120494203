package unnamed

import kotlinx.serialization.Serializable

/** The kind of device an announcement comes from; value is its name in analytics. */
@Serializable
enum class DeviceType(val value: String) {
    Android("android"),
    JVM("jvm"),
}
