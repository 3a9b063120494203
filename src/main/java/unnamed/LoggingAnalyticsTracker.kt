/*
 * Implements AnalyticsTracker by printing only the page path or event name through the shared
 * printer when logging is enabled; viewport size, referrer and metadata are ignored.
 */
package unnamed

import androidx.compose.ui.unit.IntSize

class LoggingAnalyticsTracker : AnalyticsTracker {

    override fun trackPageView(path: String, viewPortSize: IntSize, referrer: String?) {
        if (isEnabled()) {
            SharedState.current.printer(">>>DEBUG ${"📊 Track event: $path "}")
        }
    }

    override fun trackEvent(event: String, viewPortSize: IntSize?, metadata: Map<String, String>) {
        if (isEnabled()) {
            SharedState.current.printer(">>>DEBUG ${"📊 Track event: $event "}")
        }
    }

}
