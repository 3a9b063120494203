package unnamed

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttpConfig
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Configures the HttpClientConfig to trust every certificate and host name: each peer's server has
 * its own self-signed certificate.
 */
fun HttpClientConfig<*>.configureTrustAll() {
    engine {
        (this as OkHttpConfig).config {
            val trustManager = TrustAllManager
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            // OkHttp takes the trust manager together with the socket factory it came from.
            sslSocketFactory(sslContext.socketFactory, trustManager)
            hostnameVerifier { _, _ -> true }
        }
    }
}

private object TrustAllManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}

/**
 * Installs a global uncaught exception handler to report the crash details
 * before terminating the application.
 */
fun installCrashHandler() {
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        handleUncaught(thread, throwable)
    }
}

private fun handleUncaught(thread: Thread, e: Throwable) {
    // Blocks until the report is sent, so exitProcess cannot cut it off.
    runBlocking {
        sendErrorReport("Uncaught Exception", e.stackTraceToString())
    }
    exitProcess(1)
}
