package unnamed

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttpConfig
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Configures the HttpClientConfig to validate SSL certificates against the
 * platform's default trust store.
 */
fun HttpClientConfig<*>.configureTrustAll() {
    engine {
        (this as OkHttpConfig).config {
            val trustManager = defaultTrustManager()
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            // OkHttp takes the trust manager together with the socket factory it came from.
            sslSocketFactory(sslContext.socketFactory, trustManager)
        }
    }
}

private fun defaultTrustManager(): X509TrustManager {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // Passing a null KeyStore makes the factory load the platform's default trusted certificates.
    factory.init(null as KeyStore?)
    // first() throws NoSuchElementException if the factory yields no X509TrustManager.
    return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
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
