/*
 * Sends pageview and event records to a fixed analytics endpoint as JSON bodies in POST requests.
 * Each request runs in a coroutine launched on the given scope, so the network call happens
 * outside the caller. Both tracking methods build a string map, add the shared device and locale
 * fields through putCommonFields, serialize the map with a String-to-String map serializer and
 * post it through getHttpClient. Pageviews also record whether the visitor is unique, which reads
 * and overwrites the last-session time stored in getPreferences, so every pageview changes that
 * stored state. Failures are caught per request and are logged only when debug logging is on.
 */
package unnamed

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.IntSize

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class SimpleAnalytics(
    platform: String,
    private val screenWidth: Int,
    private val screenHeight: Int,
    private val deviceType: String,
    private val architecture: String,
    private val osName: String,
    private val osVersion: String,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) : AnalyticsTracker {
    val endpoint = "https://queue.simpleanalyticscdn.com/events"
    private val hostname = "app.exampleapp.example"
    /**
     * The platform constructor parameter is used only here, where it is combined with a fixed
     * version and app name to form the user-agent string.
     */
    private val userAgent = "$platform/2.0.12 (ExampleApp)"

    /**
     * This is read on every access, so a locale change applies to the next request.
     */
    private val currentLanguage: String
        get() = Locale.current.language

    // Unique when no session was stored yet, or when the stored session's day lies before today.
    private fun isUniqueVisitor(): Boolean {
        val lastSession: Instant = getPreferences().getUrlParamOr("key_last_session", null)
            ?: run {
                getPreferences().putUrlParam("key_last_session", Clock.System.now())
                return true
            }
        val now = Clock.System.now()
        val today = now.toLocalDateTime(TimeZone.currentSystemDefault()).date
        // Each pageview becomes the stored session, so only the first one of a day is unique.
        getPreferences().putUrlParam("key_last_session", now)
        // Dates are compared in the current default zone. For example, a last session at 23:50
        // yesterday and a pageview at 00:10 today fall on different dates, so the visitor counts
        // as unique.
        return lastSession.toLocalDateTime(TimeZone.currentSystemDefault()).date < today
    }

    /**
     * Writes the fields shared by pageviews and events into the caller's map, replacing any keys
     * it already holds. The viewport fields are left out when viewPortSize is null, which only
     * trackEvent allows. For example, an osName of Android and an architecture of arm64 give
     * "Android (arm64)".
     */
    private fun putCommonFields(map: MutableMap<String, String>, viewPortSize: IntSize?) {
        val timezoneId = TimeZone.currentSystemDefault().id
        map["hostname"] = hostname
        map["ua"] = userAgent
        map["timezone"] = timezoneId
        viewPortSize?.let {
            map["viewport_width"] = it.width.toString()
            map["viewport_height"] = it.height.toString()
        }
        map["screen_width"] = screenWidth.toString()
        map["screen_height"] = screenHeight.toString()
        map["language"] = currentLanguage
        map["device_type"] = deviceType
        map["os_name"] = "$osName ($architecture)"
        map["os_version"] = osVersion
    }

    override fun trackPageView(path: String, viewPortSize: IntSize, referrer: String?) {
        // The check runs on the caller's thread before launch. A path such as "home" therefore
        // throws IllegalStateException to the caller instead of being swallowed by runCatching.
        check(path.startsWith("/")) { "Pageview's path must start with /. Got \"$path\"" }
        scope.launch {
            val result = runCatching {
                val response = getHttpClient().post(endpoint) {
                    val map = buildMap<String, String> {
                        put("type", "pageview")
                        // Null, empty and whitespace-only referrers are all left out instead of
                        // being sent as empty strings.
                        if (!referrer.orEmpty().isBlank()) {
                            put("referrer", referrer.orEmpty())
                        }
                        put("path", path)
                        // This is evaluated while the body is being built, so the stored session
                        // is updated even if the POST later fails.
                        put("unique", "${isUniqueVisitor()}")
                        putCommonFields(this, viewPortSize)
                    }
                    val value = Json.encodeToString(MapSerializer(String.serializer(), String.serializer()), map)
                    setBody(value)
                }
                // The response body is read only to write this log line.
                if (isDebugLoggingEnabled()) {
                    DebugLog.printer(">>>DEBUG " + "📊 Track pageView: $path  - – Response : ${response.bodyAsText()}")
                }
            }
            // Any exception from building the body, sending the request or reading the response
            // ends up here, and it is dropped silently when logging is off.
            result.onFailure { e ->
                if (isDebugLoggingEnabled()) {
                    DebugLog.printer(">>>DEBUG " + "Failed to communicate with SimpleAnalytics. $e")
                }
            }
        }
    }

    override fun trackEvent(
        event: String,
        viewPortSize: IntSize?,
        metadata: Map<String, String>
    ) {
        scope.launch {
            val result = runCatching {
                val response = getHttpClient().post(endpoint) {
                    val map = buildMap<String, String> {
                        put("type", "event")
                        put("event", event)
                        // Events send no unique or referrer field.
                        putCommonFields(this, viewPortSize)
                        if (metadata.isNotEmpty()) {
                            // Metadata is nested as a JSON string inside the outer string map, so
                            // it is encoded twice. For example, {"a":"1"} is sent as the string
                            // "{\"a\":\"1\"}".
                            put("metadata", Json.encodeToString(MapSerializer(String.serializer(), String.serializer()), metadata))
                        }
                    }
                    val value = Json.encodeToString(MapSerializer(String.serializer(), String.serializer()), map)
                    setBody(value)
                }
                if (isDebugLoggingEnabled()) {
                    DebugLog.printer(">>>DEBUG " + "📊 Track pageView: $event  – Response : ${response.bodyAsText()}")
                }
            }
            result.onFailure { e ->
                if (isDebugLoggingEnabled()) {
                    DebugLog.printer(">>>DEBUG " + "Failed to communicate with SimpleAnalytics. $e")
                }
            }
        }
    }
}
