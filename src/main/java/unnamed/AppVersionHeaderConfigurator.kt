/*
 * Sets the fixed app-version header, 2.0.12, on a Ktor default request builder.
 */
package unnamed

import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.request.header

object AppVersionHeaderConfigurator {
    operator fun invoke(builder: DefaultRequest.DefaultRequestBuilder) {
        builder.header("app-version", "2.0.12")
    }
}
