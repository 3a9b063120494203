/*
 * Wraps a Unit-returning block as a function object, and invoke only runs it.
 */
package unnamed

class UnitInvokeWrapper(private val block: () -> Unit) : () -> Unit {
    override fun invoke() {
        block()
    }
}
