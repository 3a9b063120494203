/*
 * Waits until invoke to open the named input, and asks SharedState.instance.openInput for it on
 * every call.
 */
package unnamed

import io.ktor.utils.io.core.Input

class FileInputOpener(private val fileName: String) : () -> Input {
    override fun invoke(): Input = SharedState.instance.openInput(fileName)
}
