package unnamed

import androidx.compose.runtime.Composable
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import resources.Res

/**
 * Each lateinit property must be assigned before it is first read, or the read throws
 * UninitializedPropertyAccessException.
 */
object SharedState {

    lateinit var createHttpServer : () -> Unit
    lateinit var configureHttpEngine : (String) -> Unit
    lateinit var onSendingFilesStarted : () -> Unit
    lateinit var onSendingFilesProgress : (progress: String) -> Unit
    lateinit var onSendingFilesEnded : () -> Unit
    lateinit var checkIfVpnEnabled : () -> Unit
    lateinit var userSettings: z2.a_2
    lateinit var onCancelled: () -> Unit
    lateinit var thisDevice: ThisDevice
    lateinit var multicast: MulticastTransport
    lateinit var getMyIp: () -> Unit
    lateinit var getMyDeviceInfo: () -> Unit

    lateinit var observeMyIp: ListenerRegistry<String>
    lateinit var currentViewPortSize: @Composable () -> Unit

    lateinit var notifyReceivingProgress: (progress: String) -> Unit
    lateinit var notifyReceivedFiles: (notificationDisplay: String) -> Unit
    lateinit var dismissIncomingNotification: () -> Unit
    /**
     * Starts as null, so readers must handle the unset case.
     */
    var cachedInteger: Int? = null

    // for files
    lateinit var platformId: (platform: String) -> Unit
    lateinit var sizeOfFileInBytes: (path: String) -> Unit
    lateinit var nameOfFile: (path: String) -> Unit

    lateinit var saveIncomingFile: (Any?, Any?, Any?, Any?) -> Unit

    lateinit var openInput: (path: String) -> Unit 

    var defaultString: () -> String = DefaultString


    lateinit var onFileReceived: (deviceId: String) -> Unit

    var currentReferrer: @Composable () -> String? = {
        null
    }


    var printer: (String) -> Unit = PrintString
    var handler: AnalyticsTracker = LoggingAnalyticsTracker()
    var emojiList: () -> EmojiLists = EmojiListLoader
    

}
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

private object EmojiListLoader : () -> EmojiLists {
    override operator fun invoke(): EmojiLists {
        // runBlocking holds the calling thread until the resource is read and parsed. Each call
        // reads and decodes the file again, because nothing is cached.
        return runBlocking {

            val json = Json { 
                // Keys in the file that EmojiLists does not declare are skipped instead of failing
                // the decode.
                ignoreUnknownKeys = true 
            }
            
            val bytes = Res.readBytes("files/emoji_list.json")
            val string = bytes.decodeToString()
        
        
            json.decodeFromString<EmojiLists>(
                    string
            )
            
            
        }

    }
}
