package resources

/** The app's bundled files, read from the class path (src/main/resources). */
object Res {
    fun readBytes(path: String): ByteArray =
        Res::class.java.classLoader!!.getResourceAsStream(path)!!.use { it.readBytes() }
}
