/*
 * Configures a Ktor client in a fixed order. The shared engine setup from SharedState runs first,
 * then the HttpTimeout plugin is installed with TimeoutConfigurator's values, and then a default
 * request is set up that adds the app-version header through AppVersionHeaderConfigurator.
 */
package unnamed

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.defaultRequest

object HttpClientConfigurator {
    operator fun invoke(builder: HttpClientConfig<*>) {
        SharedState.instance.configureHttpEngine.invoke(builder)
        builder.installTimeoutPlugin()
        builder.configureDefaultRequest()
    }

    private fun HttpClientConfig<*>.installTimeoutPlugin() {
        install(HttpTimeout.Plugin) {
            TimeoutConfigurator.configureTimeouts(this)
        }
    }

    private fun HttpClientConfig<*>.configureDefaultRequest() {
        defaultRequest {
            AppVersionHeaderConfigurator(this)
        }
    }
}
