/*
 * Wraps a single emoji string as a kotlinx-serializable value.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
data class Emoji(
        val emoji: String
) {
    /**
     * An empty companion lets extensions be called on Emoji itself.
     */
    companion object
}
