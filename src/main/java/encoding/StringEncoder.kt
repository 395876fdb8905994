package encoding

object StringEncoder {
    /** The UTF-8 bytes of text. */
    fun encode(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)
}
