/*
 * A single shared function that ignores its argument and always returns null.
 */
package unnamed

object NullResultFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
