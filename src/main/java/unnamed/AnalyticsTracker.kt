/*
 * Records page views and named events, with viewport size and string metadata.
 */
package unnamed

import androidx.compose.ui.unit.IntSize

interface AnalyticsTracker {
    fun trackPageView(path: String, viewPortSize: IntSize, referrer: String?)
    fun trackEvent(event: String, viewPortSize: IntSize? = null, metadata: Map<String, String> = emptyMap())
}
