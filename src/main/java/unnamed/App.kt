/*
 * Shared app helpers plus the Compose screens that find a nearby device on the local network and
 * send files to it. Discovery listeners decode each announcement as a JSON NearbyDevice. MobileApp
 * keeps the first device that is not this one, while ShareApp gathers devices keyed by address
 * and, on tap, runs sendFiles, which posts a multipart upload and feeds percent progress back into
 * that item's SendState. reportError builds a text report with the cached device info and posts it
 * as JSON on its own IO scope. Module-level values such as the lazy HTTP client, icons, theme and
 * device report are shared by all of these functions.
 */
package unnamed

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.DefaultShadowColor
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.ktor.client.HttpClient
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.forms.InputProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.headers
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding

import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.IntSize
import com.russhwolf.settings.Settings
import kotlinx.datetime.Instant

/**
 * Cache for getDeviceReport. Null means the report has not been collected yet. Once filled, it is
 * reused for every later error report.
 */
private var deviceReport: String? = null
/**
 * Returned by isDebugMode. When true, both discovery listeners also accept announcements that come
 * from this device itself.
 */
private val debug = false
/**
 * The scope reportError launches on. It is not tied to any composition, so a report keeps sending
 * after the screen that raised it is gone.
 */
private val errorScope = CoroutineScope(Dispatchers.IO)
private val emptyMessageLength =
    Json.encodeToString(mapOf("message" to "\"\"", "is_error" to "false")).length
/**
 * The endpoint that sendErrorReport posts its JSON body to.
 */
private val errorUrl: String = "https://reports.example/api/message"
/**
 * The JVM getter is renamed so Java callers see sharedBackgroundScope. launchInBackground and
 * getBackgroundScope both use this scope.
 */
@get:JvmName("sharedBackgroundScope")
val backgroundScope = CoroutineScope(Dispatchers.IO)

/**
 * Built eagerly when the file's properties initialize, unlike platformIcon. It is a 40 by 40
 * vector, returned by getIconsLazy and drawn by VPNPrompt through PermissionIcon.
 */
private val wifiLockIcon: ImageVector = ImageVector.Builder(
    name = "wifi_lock",
    defaultWidth = 40.dp,
    defaultHeight = 40.dp,
    viewportWidth = 40f,
    viewportHeight = 40f
).apply {
    // A single black path with the non-zero fill rule. PermissionIcon tints it, so its black fill
    // is never what shows on screen.
    path(
        fill = SolidColor(Color.Black),
        fillAlpha = 1f,
        stroke = null,
        strokeAlpha = 1f,
        strokeLineWidth = 1f,
        strokeLineCap = StrokeCap.Butt,
        strokeLineJoin = StrokeJoin.Miter,
        strokeLineMiter = 1f,
        pathFillType = PathFillType.NonZero
    ) {
        moveTo(20f, 34.167f)
        quadToRelative(-0.25f, 0f, -0.479f, -0.084f)
        quadToRelative(-0.229f, -0.083f, -0.438f, -0.291f)
        lineTo(1.292f, 15.958f)
        quadToRelative(-0.417f, -0.375f, -0.396f, -0.916f)
        quadToRelative(0.021f, -0.542f, 0.437f, -0.917f)
        quadToRelative(3.834f, -3.458f, 8.625f, -5.333f)
        quadTo(14.75f, 6.917f, 20f, 6.917f)
        // The reflective command mirrors the previous quad's control point, so only the end point
        // is given here.
        reflectiveQuadToRelative(10.042f, 1.875f)
        quadToRelative(4.791f, 1.875f, 8.625f, 5.333f)
        quadToRelative(0.416f, 0.375f, 0.437f, 0.917f)
        quadToRelative(0.021f, 0.541f, -0.396f, 0.916f)
        lineToRelative(-3.083f, 3.125f)
        horizontalLineToRelative(-4.75f)
        quadToRelative(-2.167f, 0f, -3.708f, 1.542f)
        quadToRelative(-1.542f, 1.542f, -1.542f, 3.708f)
        verticalLineToRelative(4.75f)
        lineToRelative(-4.708f, 4.709f)
        quadToRelative(-0.209f, 0.208f, -0.438f, 0.291f)
        quadToRelative(-0.229f, 0.084f, -0.479f, 0.084f)
        close()
        // After close() the current point returns to the start of the closed subpath, so this
        // relative move is measured from that point and not from the last drawn vertex.
        moveToRelative(9.833f, 0.666f)
        quadToRelative(-0.666f, 0f, -1.125f, -0.458f)
        quadToRelative(-0.458f, -0.458f, -0.458f, -1.125f)
        verticalLineToRelative(-5f)
        quadToRelative(0f, -0.625f, 0.458f, -1.083f)
        quadToRelative(0.459f, -0.459f, 1.125f, -0.459f)
        horizontalLineToRelative(0.125f)
        verticalLineToRelative(-1.666f)
        quadToRelative(0f, -1.417f, 0.959f, -2.375f)
        quadToRelative(0.958f, -0.959f, 2.333f, -0.959f)
        quadToRelative(1.417f, 0f, 2.396f, 0.959f)
        quadToRelative(0.979f, 0.958f, 0.979f, 2.375f)
        verticalLineToRelative(1.666f)
        horizontalLineToRelative(0.083f)
        quadToRelative(0.667f, 0f, 1.125f, 0.459f)
        quadToRelative(0.459f, 0.458f, 0.459f, 1.083f)
        verticalLineToRelative(5f)
        quadToRelative(0f, 0.667f, -0.459f, 1.125f)
        quadToRelative(-0.458f, 0.458f, -1.125f, 0.458f)
        close()
        moveToRelative(1.75f, -8.125f)
        horizontalLineToRelative(3.375f)
        verticalLineToRelative(-1.666f)
        quadToRelative(0f, -0.792f, -0.458f, -1.25f)
        quadToRelative(-0.458f, -0.459f, -1.25f, -0.459f)
        quadToRelative(-0.75f, 0f, -1.208f, 0.459f)
        quadToRelative(-0.459f, 0.458f, -0.459f, 1.25f)
        close()
    }
}.build()

/**
 * Used as the horizontal page padding in MobileApp and also returned by getIconSize, which callers
 * use as padding, not as an icon size.
 */
private val contentPadding = 24.dp
/**
 * Built on first access only. The JVM getter is named lazyPlatformIcon.
 */
@get:JvmName("lazyPlatformIcon")
private val platformIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "computer",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).apply {
        // Two filled rectangles in the 24-unit viewport: a 16 by 10 block from (4,5) and a 20 by 2
        // bar from (2,18).
        path(fill = SolidColor(Color.Black)) {
            moveTo(4f, 5f)
            horizontalLineToRelative(16f)
            verticalLineToRelative(10f)
            horizontalLineTo(4f)
            close()
            moveTo(2f, 18f)
            horizontalLineToRelative(20f)
            verticalLineToRelative(2f)
            horizontalLineTo(2f)
            close()
        }
    }.build()
}
/**
 * A plain var and not Compose state, so composables read it directly and reassigning it would not
 * by itself trigger recomposition.
 */
private var theme = Theme()
@get:JvmName("lazyHttpClient")
private val httpClient: HttpClient by lazy {
    // Created by HttpClientProvider on the first getHttpClient call, then shared by sendFiles and
    // sendErrorReport.
    HttpClientProvider()
}


/**
 * Builds the multi-line device summary cached by getDeviceReport: model, OS name and version, app
 * version, computer id and any extra platform text. Each appendLine ends in a newline, so the
 * result ends with one.
 */
private suspend fun collectDeviceInfo(): String = buildString {
    appendLine("Device: " + SharedState.thisDevice.model)
    appendLine("OS: " + SharedState.thisDevice.os_name + " (" + SharedState.thisDevice.os_version + ")")
    appendLine("App Version: 2.0.12")
    val computerId = getComputerId()
    appendLine("Computer Id: $computerId")
    val additionalInfo = Platform.additionalInfo()
    // Blank extra info is skipped, so the report gets no empty trailing line for it.
    if (!additionalInfo.isBlank()) {
        appendLine(additionalInfo)
    }
}


/**
 * Reads the preferences on the caller's context, then runs block on the IO dispatcher and suspends
 * until block returns.
 */
suspend fun runInIo(block: suspend (Settings) -> Unit) {
    val preferences = getPreferences()
    withContext(Dispatchers.IO) {
        block(preferences)
    }
}

/**
 * Collects the device info on the first call and returns the cached string after that.
 */
suspend fun getDeviceReport(): String {
    if (deviceReport == null) {
        deviceReport = collectDeviceInfo()
    }
    // The assertion relies on the assignment just above having filled the cache.
    return deviceReport!!
}

/**
 * Returns at once. The block runs later on backgroundScope through runInIo, and nothing here waits
 * for it or sees its result.
 */
fun launchInBackground(block: suspend (Settings) -> Unit) {
    backgroundScope.launch(Dispatchers.IO) {
        runInIo(block)
    }
}


/** Returns the part of [path] after its last dot, or an empty string if it has none. */
fun removeDots(path: String) = path.substringAfterLast('.', "")
fun isDebugMode() = debug
fun getAppTheme() = theme
fun getBackgroundScope() = backgroundScope
/**
 * Returns the 24 dp contentPadding value.
 */
fun getIconSize() = contentPadding
fun getHttpClient(): HttpClient = httpClient


/**
 * The default is returned only when getStringOrNull(key) yields null. A present value is always passed to
 * Instant.parse.
 */
fun Settings.getUrlParamOr(key: String, default: Instant?): Instant? {
    val value = getStringOrNull(key) ?: return default
    // Instant.parse throws on text it cannot read. A malformed stored value therefore reaches the
    // caller as an exception and does not fall back to the default.
    return Instant.parse(value)
}


fun getPlatformIcon() = platformIcon
fun getPreferences() = Platform.preferences
fun getIconsLazy() = wifiLockIcon

/**
 * Bridges the Wi-Fi monitor's callbacks into a flow. Repeats are dropped before the quotes are
 * stripped, and only a value with a quote at both ends changes. For example, "\"Home\"" becomes
 * Home, while null stays null.
 */
fun observeDeviceFlow(): Flow<String?> =
    toFlow(Platform.wifiMonitor).distinctUntilChanged().map { it?.removeSurrounding("\"") }


/**
 * Stores the Instant as its toString text, which getUrlParamOr's Instant.parse reads back. Returns
 * the same Settings so calls can be chained.
 */
fun Settings.putUrlParam(key: String, value: Instant): Settings {
    putString(key, value.toString())
    return this
}


/**
 * Uploads every path as one multipart POST to the chosen device and reports progress in percent
 * through statusListener. It logs an analytics event before the upload and another only after a
 * success status. A failed request or a non-success reply throws out of this function.
 */
suspend fun sendFiles(
    pathList: List<String>,
    selectedDevice: NearbyDevice,
    statusListener: (Int) -> Unit,
    timestamp: IntSize,
) {
    if (isLoggingEnabled()) Platform.log(">>>DEBUG " + "Sending $pathList to $selectedDevice")
    val device_ = Platform.currentDevice()
    // The combined byte count is used for analytics, the total_size header and the progress
    // denominator.
    val fileSize = pathList.sumOf { path ->
        Platform.fileSize(path)
    }
    // One extension per file, with an empty string when the name has no dot. For example, a.jpg
    // and notes give [jpg, ], and toString() sends exactly that text below.
    val ext = pathList.map { path ->
        removeDots(Platform.fileName(path))
    }
    // Sent before any network work, so this event is logged even when the upload then fails.
    Platform.analytics.trackEvent("send_file", timestamp, mapOf(
        "from_type" to device_.deviceType.value,
        "to_type" to selectedDevice.deviceType.value,
        "number_of_files" to pathList.size.toString(),
        "file_exts" to ext.toString(),
        "size_in_bytes" to fileSize.toString()
    ))

    val httpClient = getHttpClient()
    // The address and port come from the device's own announcement, decoded in ShareApp's
    // discovery listener.
    val url = "https://${selectedDevice.altezaIp}:${selectedDevice.httpPort}/send-file"
    // Captured by the onUpload callback as the denominator for the percentage.
    val totalSize = fileSize
    // preparePost only builds the request. execute() further down sends it and returns the
    // response that check() inspects.
    httpClient.preparePost(url) {
        // Custom headers give the receiver the file count and the total size before the parts
        // arrive.
        headers {
            append("files_count", pathList.size.toString())
            append("total_size", fileSize.toString())
        }
        // Parts are named file_0, file_1 and so on in list order. Each InputProvider opens its
        // file only when the body is written, not while the form is being built.
        setBody(MultiPartFormDataContent(formData {
            pathList.forEachIndexed { index, path ->
                val size = Platform.fileSize(path)
                val name = Platform.fileName(path)
                append(
                    "file_$index",
                    InputProvider { Platform.openFile(path) },
                    Headers.build {
                        append(HttpHeaders.ContentType, "*/*")
                        // Each part declares its own byte length, read from the same
                        // Platform.fileSize call used for the total.
                        append(HttpHeaders.ContentLength, size.toString())
                        append(HttpHeaders.ContentDisposition, "filename=\"$name\"")
                    }
                )
            }
        }))
        // Ktor calls this as body bytes go out. Switching to Main.immediate runs statusListener on
        // the main thread, where ShareApp writes Compose state.
        onUpload { bytesSentTotal, _ ->
            withContext(Dispatchers.Main.immediate) {
                // The multiplication comes before the integer division, so small fractions don't
                // floor to 0. For example, 512 of 2048 bytes gives 51200 / 2048 = 25. When the
                // total size is zero, this reports 100 instead of dividing by zero. The bytes sent
                // include the multipart framing, so the share is capped at 100.
                statusListener(if (totalSize > 0) (bytesSentTotal * 100 / totalSize).toInt().coerceAtMost(100) else 100)
            }
        }
    }.execute().let { check(it.status.isSuccess()) { "Receiver replied ${it.status}" } }

    // This point is reached only if execute() returns a success status. A failed upload or an
    // error reply propagates to the caller, and this event is not sent.
    Platform.analytics.trackEvent("sent_success", timestamp, mapOf(
        "from_type" to device_.deviceType.value,
        "to_type" to selectedDevice.deviceType.value,
        "number_of_files" to pathList.size.toString(),
        "file_exts" to ext.toString(),
    ))
}


/**
 * Fire-and-forget. The caller never waits for the report or learns whether it was delivered.
 */
fun reportError(message: String, stacktrace: String) {
    errorScope.launch {
        sendErrorReport(message, stacktrace)
    }
}

/**
 * Combines the message, the cached device report and the stack trace into one text, logs it, then
 * posts it as JSON to errorUrl.
 */
suspend fun sendErrorReport(
    message: String,
    stacktrace: String,
) {
    val report = buildString {
        appendLine("Exception! $message")
        appendLine(getDeviceReport())
        appendLine(stacktrace)
    }
    logDebug { report }
    // Any exception thrown while building or sending the request is caught and only logged, so a
    // failed report upload does not propagate to the caller.
    runCatching {
        val httpClient = getHttpClient()
        httpClient.preparePost(errorUrl) {
            contentType(ContentType.Application.Json)
            // The body is a JSON object of two strings. is_error is the text "true", not a JSON
            // boolean.
            setBody(Json.encodeToString(mapOf("message" to report, "is_error" to "true")))
        }.execute()
    }.onFailure { t ->
        if (isLoggingEnabled()) Platform.log(">>>DEBUG " + "--- FAILED TO SEND ERROR: $t")
    }.onSuccess { response ->
        if (isLoggingEnabled()) Platform.log(">>>DEBUG " + "--- Success. response = $response")
    }
}


/**
 * Each collection registers its own listener, and trySend forwards every callback value into the
 * flow. awaitClose keeps the flow open until the collector cancels, then removes that listener.
 */
fun toFlow(monitor: ListenerRegistry): Flow<String?> = callbackFlow {
    val listener: (Any?) -> Unit = { trySend(it as String?) }
    monitor.addListener(listener)
    awaitClose {
        monitor.removeListener(listener)
    }
}


/**
 * The minimum size is applied before the padding, so the 64 by 32 dp floor includes the 16 and 8
 * dp padding. Any clickable placed earlier in the chain covers the padded area too.
 */
fun Modifier.withSectionPadding(): Modifier =
    sizeIn(minWidth = 64.dp, minHeight = 32.dp)
        .padding(horizontal = 16.dp, vertical = 8.dp)


/**
 * Animates from the current shown value toward each new progress target over 300 ms at a constant
 * rate, so a jump from 0.2 to 0.6 sweeps smoothly.
 */
@Composable
fun AnimatedProgress(
    color: Color,
    modifier: Modifier,
    progress: Float,
) {
    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(durationMillis = 300, easing = LinearEasing)
    )
    // The indicator expects progress as a fraction from 0 to 1.
    CircularProgressIndicator(
        progress = animatedProgress,
        modifier = modifier,
        color = color,
        strokeWidth = 2.dp
    )
}

/**
 * Draws the device icon in a white shadowed circle 8 dp smaller than the outer box, leaving a 4 dp
 * ring on each side. The default size is 80, so the circle is 72. A progress arc of the full size
 * can draw in that ring.
 */
@Composable
fun DeviceItem(
    modifier: Modifier = Modifier,
    state: SendState,
    deviceType: DeviceType,
    size: Dp = 80.dp,
) {
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(size - 8.dp)
                .shadow(
                    elevation = 2.dp,
                    shape = CircleShape,
                    ambientColor = DefaultShadowColor,
                    spotColor = DefaultShadowColor.copy(alpha = 0.8f)
                )
                .clip(CircleShape)
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            // The when is used as a value with no else branch, so it must cover every DeviceType,
            // and adding a type forces a new branch here.
            val icon = when (deviceType) {
                DeviceType.Android -> androidIcon
                DeviceType.JVM -> getPlatformIcon()
            }
            Image(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(theme.accentColor)
            )
        }
        // Only Sending and Sent draw the arc. Sending maps its 0 to 100 percent to a fraction, so
        // 25 becomes 0.25, and Sent shows a full ring.
        if (state is SendState.Sending || state is SendState.Sent) {
            val progress = if (state is SendState.Sending) state.progress.toFloat() / 100 else 1f
            AnimatedProgress(theme.accentColor, Modifier.size(size), progress)
        }
    }
}

/**
 * The box is clipped to the theme's click shape before clickable, so the press ripple follows that
 * shape. A tap opens href through the platform URI handler.
 */
@Composable
fun Link(href: String, content: @Composable () -> Unit) {
    val uriHandler = LocalUriHandler.current
    Box(
        modifier = Modifier
            .clip(theme.clickShape)
            .clickable { uriHandler.openUri(href) }
    ) {
        content()
    }
}

/**
 * Onboarding screen. It waits for the first nearby device that is not this one, shows the current
 * Wi-Fi name, switches the searching text to a help link after 2 seconds, and overlays a VPN
 * prompt until the user acknowledges it.
 */
@Composable
fun MobileApp() {
    val uriHandler = LocalUriHandler.current
    var wifiName by remember { mutableStateOf<String?>(null) }
    var nearbyDevice by remember { mutableStateOf<NearbyDevice?>(null) }
    var showTrouble by remember { mutableStateOf(false) }
    var showVpnPrompt by remember { mutableStateOf(false) }
    // After 2 seconds the searching text is swapped for the help link. Both are shown only while
    // no device has been found.
    LaunchedEffect(Unit) {
        delay(2_000)
        showTrouble = true
    }
    // The listener is a nullable var so the lambda can refer to itself and unregister after the
    // first accepted device. Setting it to null afterwards stops onDispose from removing it a
    // second time.
    DisposableEffect(Unit) {
        var listener: DiscoveryListener? = null
        listener = DiscoveryListener { payload ->
            val device = runCatching { Json.decodeFromString<NearbyDevice>(payload.json) }.getOrNull() ?: return@DiscoveryListener
            // Ignore this device's own announcements unless debugging
            if (device.altezaIp != SharedState.myIp() || isDebugMode()) {
                nearbyDevice = device
                Platform.discovery.removeListener(listener!!)
                listener = null
            }
        }
        Platform.discovery.addListener(listener!!)
        onDispose {
            listener?.let { Platform.discovery.removeListener(it) }
        }
    }
    // The prompt appears only when a VPN is detected and the acknowledged_vpn_issue flag is still
    // false, which stays the default when the flag is unset.
    LaunchedEffect(Unit) {
        if (SharedState.checkIfVpnEnabled() && !getPreferences().getBoolean("acknowledged_vpn_issue", false)) {
            showVpnPrompt = true
        }
    }
    // Collects until this composable leaves the composition, which cancels the effect and
    // unregisters the flow's listener.
    LaunchedEffect(Unit) {
        observeDeviceFlow().collect { value ->
            wifiName = value
        }
    }
    Box(modifier = Modifier.fillMaxSize().background(theme.backgroundColor).systemBarsPadding()) {
        // Records a page view for the root path once when this screen enters composition.
        PageView("/")
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(40.dp))
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    "Get started with Beamly",
                    Modifier.padding(horizontal = contentPadding),
                    theme.titleStyle.copy(color = theme.accentColor)
                )
                Spacer(Modifier.height(60.dp))
                Step(
                    "Start Beamly on your Mac",
                    "Visit beamly.example to download the latest version.",
                    Modifier.padding(horizontal = contentPadding)
                )
                Spacer(Modifier.height(40.dp))
                Step(
                    "Both devices need to be on the same Wi-Fi or Hotspot",
                    if (!wifiName.isNullOrEmpty()) "Connected to $wifiName"
                    else "The device is not connected to a Wi-Fi.",
                    Modifier.padding(horizontal = contentPadding)
                )
            }
            // The weighted spacer takes the free height and pushes the status block and policy
            // link to the bottom.
            Spacer(Modifier.weight(1f))
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AnimatedVisibility(
                    visible = nearbyDevice != null,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    Column(modifier = Modifier.padding(getIconSize())) {
                        Text("All set up! You can now start sharing files to your " + nearbyDevice?.deviceName)
                        Spacer(Modifier.height(40.dp))
                    }
                }
                // The spinner block is removed at once, without animation, when a device arrives,
                // while the success text fades in above it.
                if (nearbyDevice == null) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(modifier = Modifier.alpha(0.44f))
                        Spacer(Modifier.height(40.dp))
                        // The minimum height keeps the area steady while the two texts below
                        // cross-fade in the same centered box.
                        Box(
                            modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // Exactly one of the two texts is visible, since their visible flags
                            // are opposite, so they cross-fade in place when showTrouble flips.
                            androidx.compose.animation.AnimatedVisibility(
                                visible = showTrouble,
                                enter = fadeIn(),
                                exit = fadeOut()
                            ) {
                                Text(
                                    "Trouble finding nearby devices?",
                                    Modifier
                                        .clip(getAppTheme().clickShape)
                                        .clickable { uriHandler.openUri("https://www.beamly.example/help") }
                                        .withSectionPadding(),
                                    getAppTheme().bodyStyle.copy(
                                        color = getAppTheme().accentColor,
                                        fontWeight = FontWeight(500)
                                    )
                                )
                            }
                            androidx.compose.animation.AnimatedVisibility(
                                visible = !showTrouble,
                                enter = fadeIn(),
                                exit = fadeOut()
                            ) {
                                Text("Searching for nearby devices...")
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            Text(
                "Privacy Policy",
                Modifier
                    .clip(theme.clickShape)
                    .clickable { uriHandler.openUri("https://www.beamly.example/privacy") }
                    .withSectionPadding(),
                theme.bodyStyle.copy(color = theme.accentColor, fontWeight = FontWeight(500))
            )
            Spacer(Modifier.height(contentPadding))
        }
        if (showVpnPrompt) {
            // The flag is written in the background. The prompt hides at once without waiting for
            // the write.
            VPNPrompt(onDismiss = {
                launchInBackground { preferences ->
                    AcknowledgeVpnIssueAction().runAcknowledge(preferences)
                }
                showVpnPrompt = false
            })
        }
    }
}

/**
 * One tappable device entry. Taps are disabled while Connecting or Sending, so a send in progress
 * cannot be restarted. Idle, Error and Sent accept taps, which allows a retry or a resend.
 */
@Composable
fun NearbyDeviceColumn(nearbyDevice: NearbyDevice, onClick: () -> Unit, state: SendState) {
    val enabled = when (state) {
        SendState.Connecting -> false
        SendState.Error, SendState.Idle -> true
        is SendState.Sending -> false
        SendState.Sent -> true
    }
    Column(
        modifier = Modifier
            .width(96.dp)
            .clip(theme.clickShape)
            .clickable(enabled = enabled) { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        DeviceItem(state = state, deviceType = nearbyDevice.deviceType)
        Spacer(Modifier.height(4.dp))
        // Error uses the error color, Sent the accent color, and every other state the secondary
        // color.
        val color = when (state) {
            SendState.Error -> theme.errorColor
            SendState.Sent -> theme.accentColor
            else -> theme.secondaryColor
        }
        // Only Idle shows the device's name. Every other state shows a status word in its place.
        val label = when (state) {
            SendState.Connecting -> "Connecting"
            SendState.Error -> "Error"
            SendState.Idle -> nearbyDevice.deviceName
            is SendState.Sending -> "Sending"
            SendState.Sent -> "Sent"
        }
        // The positional arguments are center alignment, at most 2 lines, and an ellipsis for
        // longer labels.
        Text(
            label,
            Modifier.padding(horizontal = 8.dp),
            theme.bodyStyle.copy(color = color),
            TextAlign.Center,
            2,
            TextOverflow.Ellipsis
        )
    }
}

/**
 * Sends one page-view event when this composable enters composition. The screen size and platform
 * name are read on each recomposition, but only the first values are sent, because the effect is
 * keyed on Unit.
 */
@Composable
fun PageView(pageView: String) {
    val screenSize = Platform.screenSize()
    val platformName = Platform.platformName()
    LaunchedEffect(Unit) {
        Platform.analytics.trackPageView(pageView, screenSize, platformName)
    }
}

/**
 * Draws the icon tinted with iconTint inside an accent-colored circle whose size comes from the
 * icon plus 18 dp padding on each side.
 */
@Composable
fun PermissionIcon(imageVector: ImageVector) {
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(theme.accentColor)
            .padding(18.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            imageVector = imageVector,
            contentDescription = null,
            colorFilter = ColorFilter.tint(theme.iconTint)
        )
    }
}


/**
 * Share screen for the given URIs. It lists each device discovered by address and sends every URI
 * to a device when it is tapped. The callbacks report start and stop, progress in percent, and
 * success to the caller.
 */
@Composable
fun ShareApp(
    uris: List<String>,
    onSendSuccess: () -> Unit,
    onSendingProgress: (Int) -> Unit,
    onSending: (Boolean) -> Unit,
) {
    PageView("/share-file")

    var showTrouble by remember { mutableStateOf(false) }
    // A snapshot state map, so adding a device recomposes the list. Keys are the sender addresses
    // from the discovery payloads.
    val nearbyDevices = remember { mutableStateMapOf<String, NearbyDevice>() }

    LaunchedEffect(Unit) {
        delay(2_500)
        showTrouble = true
    }

    DisposableEffect(Unit) {
        val discovery = Platform.discovery
        val listener = DiscoveryListener { payload ->
            val device = runCatching { Json.decodeFromString<NearbyDevice>(payload.json) }.getOrNull() ?: return@DiscoveryListener
            // Only the first announcement from an address is kept, and later ones with changed
            // details are ignored. The local address is skipped unless debug mode is on.
            if (!nearbyDevices.containsKey(payload.address) &&
                (payload.address != Platform.localAddress() || isDebugMode())
            ) {
                nearbyDevices[payload.address] = device
            }
        }
        discovery.addListener(listener)
        onDispose {
            discovery.removeListener(listener)
        }
    }

    // Send jobs run in the composition's scope, so leaving this screen cancels any upload still in
    // progress.
    val scope = rememberCoroutineScope()

    Column(modifier = Modifier.navigationBarsPadding()) {
        Text(
            "Send to nearby device",
            Modifier.padding(16.dp),
            theme.headingStyle.copy(color = theme.secondaryColor)
        )
        // Shows a spinner with a delayed Wi-Fi hint until at least one device is known, then
        // switches to the device row.
        if (nearbyDevices.isEmpty()) {
            Box(
                modifier = Modifier.heightIn(min = 160.dp).fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().animateContentSize(tween(durationMillis = 600)),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(8.dp))
                    AnimatedVisibility(
                        visible = showTrouble,
                        enter = fadeIn(tween(durationMillis = 400)),
                        exit = fadeOut(tween(durationMillis = 400))
                    ) {
                        Text("Make sure both devices are on the same Wi-Fi")
                    }
                }
            }
        } else {
            // Passed to sendFiles as its timestamp argument, which goes into both analytics
            // events.
            val screenSize = Platform.screenSize()
            LazyRow(
                modifier = Modifier.heightIn(min = 160.dp),
                contentPadding = PaddingValues(start = 4.dp, end = 4.dp, bottom = 20.dp)
            ) {
                // Items are keyed by address, so the remembered job and state stay with their device.
                items(nearbyDevices.toList(), key = { it.first }) { (_, device) ->
                    var job by remember { mutableStateOf<Job?>(null) }
                    // Each device's send state starts Idle and survives recomposition because the
                    // items are keyed.
                    var state by remember { mutableStateOf<SendState>(SendState.Idle) }
                    NearbyDeviceColumn(
                        nearbyDevice = device,
                        onClick = {
                            job?.cancel()
                            job = scope.launch {
                                // onSending(true) comes first, and the finally block always pairs
                                // it with onSending(false), whether the send succeeds, fails or is
                                // cancelled.
                                onSending(true)
                                state = SendState.Connecting
                                try {
                                    sendFiles(uris, device, { progress ->
                                        state = SendState.Sending(progress)
                                        onSendingProgress(progress)
                                    }, screenSize)
                                    state = SendState.Sent
                                    onSendSuccess()
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Throwable) {
                                    // Any other failure, including the non-success status check
                                    // inside sendFiles, marks the device as Error, which
                                    // re-enables it for a retry.
                                    state = SendState.Error
                                } finally {
                                    onSending(false)
                                }
                            }
                        },
                        state = state
                    )
                }
            }
        }
    }
}


/**
 * A heading line with a smaller line under it, both in the default body style, separated by 4 dp.
 */
@Composable
fun Step(text: String, subtext: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(text)
        Spacer(Modifier.height(4.dp))
        Text(subtext)
    }
}

/**
 * Wraps BasicText with the app theme's body style as the default. The alignment is merged into a
 * copy of the style, and the color lambda reads that style's color.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = theme.bodyStyle,
    textAlign: TextAlign = TextAlign.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    BasicText(
        text = text,
        modifier = modifier,
        style = style.copy(textAlign = textAlign),
        overflow = overflow,
        maxLines = maxLines,
        color = { style.color }
    )
}

/**
 * The shape clip comes before the background and clickable, so both follow the theme's button
 * shape. The padding comes after clickable, so the whole padded area takes taps.
 */
@Composable
fun TouchButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier
            .clip(theme.buttonShape)
            .background(theme.accentColor)
            .clickable { onClick() }
            .withSectionPadding(),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

/**
 * Full-screen notice shown over MobileApp while a VPN is detected. It records its own page view
 * and calls onDismiss when OK is tapped.
 */
@Composable
fun VPNPrompt(onDismiss: () -> Unit) {
    PageView("/vpn-prompt")
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(theme.ColorSurface).systemBarsPadding()
    ) {
        // Screens taller than 400 dp get a 90 dp top gap, and shorter ones only 16 dp. For
        // example, a 360 dp high landscape window uses 16.
        val isTall = maxHeight > 400.dp
        Column(modifier = Modifier.padding(getIconSize())) {
            if (isTall) {
                Spacer(Modifier.height(90.dp))
            } else {
                Spacer(Modifier.height(16.dp))
            }
            PermissionIcon(getIconsLazy())
            Spacer(Modifier.height(32.dp))
            Text("VPN detected", style = getAppTheme().headingStyle)
            Spacer(Modifier.height(16.dp))
            Text("You might not be able to share files while the VPN is enabled.")
            Spacer(Modifier.height(16.dp))
            Text("If you face any issues, try again by disabling the VPN temporarily.")
            // The weighted spacer pushes the OK button to the bottom of the padded column.
            Spacer(Modifier.weight(1f))
            TouchButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = { onDismiss() }
            ) {
                Text("OK")
            }
        }
    }
}
