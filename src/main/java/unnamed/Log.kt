package unnamed

private var enabled = false

fun logError(ex: Throwable, message: (() -> String)? = null) {
    if (enabled) {
        if (message != null) {
            SharedState.current.printer(">>>ERROR ${message()}")
        }
        ex.printStackTrace()
    }
}

fun isEnabled() = enabled

// The same switch and printer under the other names that callers use.
val isDebug get() = enabled
fun isDebugLoggingEnabled() = enabled
fun isLoggingEnabled() = enabled
fun isDebugBuild() = enabled

object Log {
    val isDebug get() = enabled
    fun isEnabled() = enabled
    val logger get() = SharedState.printer
}

object DebugLog {
    val printer get() = SharedState.printer
}

/**
 * The message is a lambda, so the string is built only when logging is on.
 */
fun logWarning(message: () -> String) {
    if (enabled) {
        SharedState.current.printer(">>>WARN ${message()}")
    }
}

/** The debug-level twin of logWarning; logd is its plain-string form. */
fun logDebug(message: () -> String) {
    if (enabled) {
        SharedState.printer(">>>DEBUG ${message()}")
    }
}

fun logd(message: String) = logDebug { message }
