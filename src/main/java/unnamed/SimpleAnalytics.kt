package unnamed

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import o6.n_2
import o6.o_2

import t1.d_2

import y1.p_2

import z6.h0_2
import z6.i1_2

/**
 * Sends pageview and event records to the endpoint. Every track call returns at once, and the
 * request runs later on scope, which is the IO dispatcher by default.
 */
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
    private val userAgent = "$platform/2.0.12 (ExampleApp)"

    private val currentLanguage: String
        get() = d_2.b.a().b()

    // Unique when no session was stored yet, or when the stored session's day lies before today.
    private fun isUniqueVisitor(): Boolean {
        // On the very first call, the current moment is stored and the visitor is reported as
        // unique.
        val lastSession: o6.g_2 = getUrlParamOr(preferences, "key_last_session", null)
            ?: run {
                preferences.create("key_last_session", o6.a_2.a.a())
                return true
            }
        val now = o6.a_2.a.a()
        val today = o_2.a(now, n_2.Companion.a()).b()
        // Both instants are read in the same zone that is sent as timezone, so the day comparison
        // follows the device's local calendar.
        return o_2.a(lastSession, n_2.Companion.a()).b() < today
    }

    private fun putCommonFields(map: MutableMap<String, String>, viewPortSize: p_2?) {
        val timezoneId = n_2.Companion.a().a()
        map["hostname"] = hostname
        map["ua"] = userAgent
        map["timezone"] = timezoneId
        // The viewport keys are left out entirely when no size is given.
        viewPortSize?.let {
            map["viewport_width"] = p_2.g(it.j()).toString()
            map["viewport_height"] = p_2.f(it.j()).toString()
        }
        map["screen_width"] = screenWidth.toString()
        map["screen_height"] = screenHeight.toString()
        map["language"] = currentLanguage
        map["device_type"] = deviceType
        // For example, osName "Android" and architecture "arm64" give "Android (arm64)".
        map["os_name"] = "$osName ($architecture)"
        map["os_version"] = osVersion
    }

    override fun trackPageView(path: String, viewPortSize: Long, referrer: String?) {
        // This runs on the caller's thread before anything is launched. A bad path throws
        // IllegalStateException there, and no request is sent.
        check(path.startsWith("/")) { "Pageview's path must start with /. Got \"$path\"" }
        scope.launch {
            // Any failure stays inside this coroutine, whether from the network or from encoding.
            // It is logged only when debug logging is on and never reaches the caller.
            val result = runCatching {
                val response = ktorHttpClient.post(endpoint) {
                    val map = buildMap<String, String> {
                        put("type", "pageview")
                        // A null, empty or blank referrer sends no referrer key at all.
                        if (!referrer.orEmpty().isBlank()) {
                            put("referrer", referrer.orEmpty())
                        }
                        put("path", path)
                        // This is evaluated per request, so the first pageview with no stored
                        // session is always marked unique.
                        put("unique", "${isUniqueVisitor()}")
                        putCommonFields(this, p_2.b(viewPortSize))
                    }
                    val value = a7.b_2.d.b(h0_2(i1_2.a, i1_2.a), map)
                    setBody(value)
                }
                if (isDebugLoggingEnabled()) {
                    DebugLog.printer(">>>DEBUG " + "📊 Track pageView: $path  - – Response : ${response.bodyAsText()}")
                }
            }
            result.onFailure { e ->
                if (isDebugLoggingEnabled()) {
                    DebugLog.printer(">>>DEBUG " + "Failed to communicate with SimpleAnalytics. $e")
                }
            }
        }
    }

    override fun trackEvent(
        event: String,
        viewPortSize: p_2?,
        metadata: Map<String, String>
    ) {
        scope.launch {
            val result = runCatching {
                val response = ktorHttpClient.post(endpoint) {
                    val map = buildMap<String, String> {
                        put("type", "event")
                        put("event", event)
                        putCommonFields(this, viewPortSize)
                        if (metadata.isNotEmpty()) {
                            // Metadata is encoded to a string first because the body map holds
                            // only strings. An empty map sends no metadata key.
                            put("metadata", a7.b_2.d.b(h0_2(i1_2.a, i1_2.a), metadata))
                        }
                    }
                    val value = a7.b_2.d.b(h0_2(i1_2.a, i1_2.a), map)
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
