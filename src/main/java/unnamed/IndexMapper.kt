/*
 * Looks up the item at an index and returns it transformed; an index outside the list throws.
 */
package unnamed

class IndexMapper<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>,
) : Function1<Int, R?> {
    override fun invoke(index: Int): R? = transform(items[index])
}
