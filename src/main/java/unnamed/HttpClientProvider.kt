/*
 * Builds a new Ktor HttpClient on each call, configured through HttpClientConfigurator.
 */
package unnamed

import io.ktor.client.HttpClient

object HttpClientProvider : () -> HttpClient {
    override fun invoke(): HttpClient = HttpClient {
        HttpClientConfigurator.invoke(this@HttpClient)
    }
}
