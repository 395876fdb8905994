package json

object JsonStreams {
    /** Reads the whole stream into a list and closes it. */
    @JvmStatic
    fun <T> toList(stream: JsonStream<T>): List<T> = stream.use { it.asSequence().toList() }
}
