package app

/** What SendActivity lists and sends: a shared file or a shared link. */
sealed interface SharedItem

/** A file shared by its uri, with the name and size its content provider gives. */
data class SharedFile(val uri: String, val name: String, val size: Long) : SharedItem

/** A shared text that is a URL, with its length in UTF-8 bytes. */
data class SharedLink(val text: String, val length: Long) : SharedItem
