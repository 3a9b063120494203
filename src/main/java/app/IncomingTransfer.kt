package app

import android.content.Intent

/** A transfer of files from a nearby device, as IncomingTransferActivity shows it. */
data class IncomingTransfer(
    val fileNames: List<String>,
    /** The sending device's name, null when the intent doesn't say. */
    val sender: String?,
    @JvmField val outcome: TransferOutcome,
)

/** How a transfer ended. */
sealed interface TransferOutcome

data object TransferSucceeded : TransferOutcome

data object TransferFailed : TransferOutcome

/** Reads the transfer from the intent that starts IncomingTransferActivity. */
object IncomingTransferIntents {
    /** The received files' names: a string array list, at least one. */
    const val EXTRA_FILES = "extra:transfer_files"

    /** The sending device's name, optional. */
    const val EXTRA_SENDER = "extra:transfer_sender"

    /** "succeeded" or "failed". */
    const val EXTRA_OUTCOME = "extra:transfer_outcome"

    /** The transfer [intent] describes, or null when it names no file or no known outcome. */
    @JvmStatic
    fun parse(intent: Intent?): IncomingTransfer? {
        val fileNames = intent?.getStringArrayListExtra(EXTRA_FILES)?.takeIf { it.isNotEmpty() } ?: return null
        val outcome = when (intent.getStringExtra(EXTRA_OUTCOME)) {
            "succeeded" -> TransferSucceeded
            "failed" -> TransferFailed
            else -> return null
        }
        return IncomingTransfer(fileNames.toList(), intent.getStringExtra(EXTRA_SENDER), outcome)
    }
}
