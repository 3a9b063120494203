/*
 * Turns each incoming string of dot-separated numbers into up to three emoji from the two lists of
 * SharedState.emojiList(), joins them, and emits the result to the wrapped collector. Null values
 * are dropped without emitting anything.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class DisplayNameCollector(private val collector: FlowCollector<String>) : FlowCollector<Any?> {
    /**
     * With 10 entries in animalsNature, "3.12" gives animalsNature[3] then travelPlaces[2]. Every
     * part is parsed and looked up before take(3), so a bad fourth part still throws. A
     * non-numeric part throws NumberFormatException, an index past both lists throws, and a
     * non-String value fails the cast.
     */
    override suspend fun emit(value: Any?) {
        (value as String?)?.let { stringValue: String ->
            val emojiList: EmojiLists = SharedState.emojiList()
            // Each dot-separated index points into the first list, or past its end into the second
            val emojiString: String = stringValue.split(".").map { part ->
                Integer.parseInt(part).minus(emojiList.animalsNature.size).takeIf { it >= 0 }
                    ?.let { emojiList.travelPlaces[it] }
                    ?: emojiList.animalsNature[Integer.parseInt(part)]
            }.map { it.emoji }.take(3).joinToString(separator = "")
            if (isEnabled()) {
                SharedState.instance.printer(">>>DEBUG Turned $stringValue to $emojiString")
            }
            // Emits once per non-null value, after the optional debug line.
            collector.emit(emojiString)
        }
    }
}
