/*
 * Acts as one process-wide registry of platform hooks and services: platform code must assign each
 * lateinit property before shared code reads it, or Kotlin throws
 * UninitializedPropertyAccessException. Only cachedInteger, defaultString, currentReferrer,
 * printer, handler and emojiList start with values, and they can still be reassigned.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntSize
import com.russhwolf.settings.Settings
import io.ktor.client.HttpClientConfig
import io.ktor.utils.io.core.Input
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import resources.Res

object SharedState {

    lateinit var createHttpServer : () -> Server
    lateinit var configureHttpEngine : (HttpClientConfig<*>) -> Unit
    lateinit var onSendingFilesStarted : () -> Unit
    lateinit var onSendingFilesProgress : (progress: Int) -> Unit
    lateinit var onSendingFilesEnded : () -> Unit
    lateinit var checkIfVpnEnabled : () -> Boolean
    lateinit var userSettings: Settings
    lateinit var onCancelled: () -> Unit
    lateinit var thisDevice: ThisDevice
    lateinit var multicast: MulticastTransport
    lateinit var myIp: () -> String?
    lateinit var myDeviceInfo: () -> DeviceInfo

    lateinit var observeMyIp: ListenerRegistry
    /**
     * Stored as a composable lambda, so it can only be invoked from within a composition.
     */
    lateinit var currentViewPortSize: @Composable () -> IntSize

    lateinit var notifyReceivingProgress: (progress: Int?) -> Unit
    lateinit var notifyReceivedFiles: (uris: List<String>) -> Unit
    lateinit var dismissIncomingNotification: () -> Unit
    var cachedInteger: Int? = null

    // for files
    lateinit var platformId: () -> String?
    lateinit var sizeOfFileInBytes: (path: String) -> Long
    lateinit var nameOfFile: (path: String) -> String

    lateinit var saveIncomingFile: (name: String, input: Input, onProgress: (bytes: Long) -> Unit) -> String

    lateinit var openInput: (path: String) -> Input

    var defaultString: () -> String = DefaultString


    lateinit var onFileReceived: (deviceId: String) -> Unit
    lateinit var generateUuid: () -> String

    /**
     * Defaults to returning null, so callers work before any platform assigns it.
     */
    var currentReferrer: @Composable () -> String? = {
        null
    }


    var printer: (String) -> Unit = PrintString
    var handler: AnalyticsTracker = LoggingAnalyticsTracker()
    var emojiList: () -> EmojiLists = EmojiListLoader

    // The same object and printer under the other names that callers use.
    val instance get() = this
    val current get() = this
    /**
     * A getter, so it reads printer on each access, and reassigning printer also changes what
     * logger returns.
     */
    val logger get() = printer
    

}
/**
 * Default printer, which writes each string on its own line to standard output.
 */
private object PrintString : (String) -> Unit {
    override operator fun invoke(it: String) {
        println(it)
    }
}

private object DefaultString : () -> String {
    override operator fun invoke(): String {
        return ""
    }
}

/**
 * Each call blocks the calling thread with runBlocking, then rereads and decodes the bundled JSON;
 * nothing is cached between calls.
 */
private object EmojiListLoader : () -> EmojiLists {
    override operator fun invoke(): EmojiLists {
        return runBlocking {

            // ignoreUnknownKeys lets the file carry fields that EmojiLists does not declare
            // without failing decoding.
            val json = Json { 
                ignoreUnknownKeys = true 
            }
            
            val bytes = Res.readBytes("files/emoji_list.json")
            // decodeToString reads the bytes as UTF-8.
            val string = bytes.decodeToString()
        
        
            json.decodeFromString<EmojiLists>(
                    string
            )
            
            
        }

    }
}
