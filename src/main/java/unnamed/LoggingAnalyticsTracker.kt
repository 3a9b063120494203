package unnamed

import analytics.Event

/**
 * Only prints the path or event name when logging is on. Durations, options and metadata are
 * dropped.
 */
class LoggingAnalyticsTracker : AnalyticsTracker {

    override fun trackPath(path: String, durationSeconds: Long, requestName: String?) {
        if (isEnabled()) {
            SharedState.current.printer(">>>DEBUG ${"📊 Track event: $path "}")
        }
    }

    override fun trackEvent(event: String, options: Event.Options?, metadata: Map<String, Any?>) {
        if (isEnabled()) {
            SharedState.current.printer(">>>DEBUG ${"📊 Track event: $event "}")
        }
    }

}
