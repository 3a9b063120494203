/*
 * Limits connecting to 30 seconds, which is 30000 ms, while the request and socket limits get
 * Long.MAX_VALUE, so only connecting is bounded.
 */
package unnamed

import io.ktor.client.plugins.HttpTimeout
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object TimeoutConfigurator {
    fun configureTimeouts(install: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        install.connectTimeoutMillis = 30.toDuration(DurationUnit.SECONDS).inWholeMilliseconds
        val timeout: Long = Long.MAX_VALUE
        install.requestTimeoutMillis = timeout
        install.socketTimeoutMillis = timeout
    }
}
