/*
 * Describes a discovered device by name, address, HTTP port and type, serializable with
 * kotlinx.serialization, with equality, hashing and text built from these four fields.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
class NearbyDevice(
	val deviceName : String,
	val altezaIp : String,
	val httpPort : Int,
	val deviceType: DeviceType
) {

	override operator fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is NearbyDevice) return false

		if (deviceName != other.deviceName) return false
		if (altezaIp != other.altezaIp) return false
		if (httpPort != other.httpPort) return false
		if (deviceType != other.deviceType) return false

		return true
	}

	/**
	 * Folds the fields in order with multiplier 31; it uses the same fields as equals, so equal
	 * devices share a hash.
	 */
	override fun hashCode(): Int {
		var result = deviceName.hashCode()
		result = 31 * result + altezaIp.hashCode()
		result = 31 * result + httpPort.hashCode()
		result = 31 * result + deviceType.hashCode()
		return result
	}

	override fun toString(): String {
		return "NearbyDevice(deviceName=$deviceName, altezaIp=$altezaIp, httpPort=$httpPort, deviceType=$deviceType)"
	}


}
