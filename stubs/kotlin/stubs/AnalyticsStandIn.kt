package stubs

import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.server.application.call
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the outside services the app posts to, its analytics queue (/events) and its error
 * reports (/api/message): an HTTPS server on 127.0.0.1:443 that keeps each request's path and body.
 * The test JVM resolves their host names to it through stubs/hosts (jdk.net.hosts.file).
 */
object AnalyticsStandIn {
    val received = CopyOnWriteArrayList<Pair<String, String>>()

    private val server by lazy {
        val keyStore = buildKeyStore {
            certificate("stand-in") {
                password = "stand-in"
                domains = listOf("queue.simpleanalyticscdn.com", "reports.example")
            }
        }
        embeddedServer(Netty, applicationEngineEnvironment {
            sslConnector(keyStore, "stand-in", { "stand-in".toCharArray() }, { "stand-in".toCharArray() }) {
                host = "127.0.0.1"
                port = 443
            }
            module {
                routing {
                    post("{...}") {
                        received += call.request.path() to call.receiveText()
                        call.respondText("OK")
                    }
                }
            }
        }).start()
    }

    /** Starts the server once per process; what it received stays for the whole process. */
    fun serve() {
        server
    }
}
