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

/**
 * The message is a lambda, so the string is built only when logging is on.
 */
fun logWarning(message: () -> String) {
    if (enabled) {
        SharedState.current.printer(">>>WARN ${message()}")
    }
}
