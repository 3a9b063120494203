/*
 * Holds emoji lists grouped under seven named categories, read from or written to serialized data.
 */
package unnamed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName must match its category key exactly, spaces and ampersands included; with no
 * defaults, a missing category fails decoding.
 */
@Serializable
data class EmojiLists(
    @SerialName("Smileys & People") val smileysPeople: List<Emoji>,
    @SerialName("Animals & Nature") val animalsNature: List<Emoji>,
    @SerialName("Travel & Places") val travelPlaces: List<Emoji>,
    @SerialName("Activities") val activities: List<Emoji>,
    @SerialName("Objects") val objects: List<Emoji>,
    @SerialName("Symbols") val symbols: List<Emoji>,
    @SerialName("Flags") val Flags: List<Emoji>
)
