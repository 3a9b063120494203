/*
 * Runs an embedded Netty HTTPS server that accepts multipart uploads on POST /send-file and stores
 * each file part through SharedState. When the client sends a total_size header, each stored chunk
 * posts a percentage to the main dispatcher. After the last part, the list of stored names is
 * published and the incoming notification is dismissed on every path. The connector asks for port
 * 0, so callers learn the real port from awaitPort once start has run.
 */
package unnamed

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileUploadServer : Server {
    /**
     * The engine is only configured here; nothing listens until start() is called.
     */
    private val engine = embeddedServer(Netty, applicationEngineEnvironment {
        // buildKeyStore creates a self-signed certificate in memory, so each server instance gets
        // a fresh one.
        val keyStore = buildKeyStore {
            certificate("sampleAlias") {
                password = "foobar"
                domains = listOf("127.0.0.1", "0.0.0.0", "localhost", "192.168.0.0")
            }
        }
        sslConnector(
            keyStore = keyStore,
            keyAlias = "sampleAlias",
            keyStorePassword = { "123456".toCharArray() },
            privateKeyPassword = { "foobar".toCharArray() }
        ) {
            // Port 0 lets the operating system choose a free port, which awaitPort reports after
            // binding.
            port = 0
        }

        module {
            install(StatusPages) {
                // Any throwable that escapes a route is logged and answered with an empty 500
                // body.
                exception<Throwable> { call, cause ->
                    logError(cause)
                    call.respond(HttpStatusCode.InternalServerError, "")
                }
            }

            routing {
                post("/send-file") {
                    logd("/send-file called")
                    logd("Receive multipart")

                    // Receive and store the uploaded parts on the IO dispatcher; failures are logged, not rethrown.
                    val stored = withContext(Dispatchers.IO) {
                        // runCatching turns the whole receive-and-store sequence into a Result,
                        // which is used below to choose the reply.
                        runCatching {
                            withContext(Dispatchers.Main.immediate) {
                                // The progress is set to null before any part is read.
                                SharedState.instance.notifyReceivingProgress(null)
                            }

                            val multipart = call.receive<MultiPartData>()
                            // Without a total_size header no progress is sent. A non-numeric value
                            // throws here and is caught and logged below, and the reply is an error.
                            val totalSize = call.request.headers["total_size"]?.toLong()
                            val files = mutableListOf<String>()
                            var received = 0L

                            logd("Iterating: $multipart")
                            multipart.forEachPart { part ->
                                logd("Handling part: $part")
                                logd("Handling part on ${coroutineContext}")
                                when (part) {
                                    is PartData.FormItem -> {
                                        logWarning { "Received form item? – ${part.name} - ${part.value}" }
                                    }

                                    is PartData.FileItem -> {
                                        // Only the last path segment is kept, whichever separator
                                        // is used. For example, "dir/sub\report.pdf" becomes
                                        // "report.pdf", while "..", a blank name or a missing name
                                        // becomes "incoming_file".
                                        val fileName = part.originalFileName.orEmpty()
                                            .substringAfterLast('/')
                                            .substringAfterLast('\\')
                                            .takeUnless { it == "." || it == ".." }
                                            .orEmpty()
                                            .ifBlank { "incoming_file" }

                                        // The name returned for each stored file is collected. The
                                        // callback is given byte counts, which are added to the
                                        // running total.
                                        files += SharedState.instance.saveIncomingFile(
                                            fileName,
                                            part.provider(),
                                            { bytes ->
                                                received += bytes

                                                if (totalSize != null) {
                                                    // Example: totalSize 2000 with 500 bytes received
                                                    // gives 25. A total of zero reports 0 rather than
                                                    // dividing by zero.
                                                    val progress = if (totalSize > 0) (received.toDouble() / totalSize * 100).toInt() else 0

                                                    // Progress is launched rather than awaited, so
                                                    // storing does not wait for the main thread. Each
                                                    // chunk may queue its own update.
                                                    backgroundScope.launch(Dispatchers.Main.immediate) {
                                                        SharedState.instance.notifyReceivingProgress(progress)
                                                    }
                                                }
                                            }
                                        )
                                    }

                                    else -> logWarning { "Skipped part – $part" }
                                }

                                logd("Diposing part")
                                // Every part is disposed after handling, including form items and
                                // skipped parts.
                                part.dispose()
                            }

                            withContext(Dispatchers.Main.immediate) {
                                // A copy of the list is handed over, so later changes to files
                                // cannot reach the receiver.
                                SharedState.instance.notifyReceivedFiles(files.toList())
                            }
                        }.onFailure {
                            logd("1")
                            logError(it)
                            // The multipart reader still waits on unread parts; withContext would wait for it.
                            coroutineContext.cancelChildren()
                        }
                    }

                    // This runs whether storing succeeded or failed, so the notification is always
                    // dismissed.
                    withContext(Dispatchers.Main.immediate) {
                        logd("2")
                        SharedState.instance.dismissIncomingNotification()
                    }

                    logd("3")
                    // The reply is "Ok" only when every part was stored; a storing failure gets a 500.
                    if (stored.isSuccess) call.respondText(text = "Ok")
                    else call.respond(HttpStatusCode.InternalServerError, "")
                }
            }
        }
    })

    override suspend fun awaitPort(): Int {
        // Only the first connector is read. This engine configures a single SSL connector.
        return engine.resolvedConnectors().first().port
    }

    override suspend fun start(): Unit {
        engine.start()
    }
}
