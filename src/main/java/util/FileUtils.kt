package util

import java.io.File
import java.io.InputStream

object FileUtils {
    /** Writes [input] to [target], replacing it, and closes the stream; a null stream writes nothing. */
    fun copyFile(target: File, input: InputStream?) {
        input?.use { stream -> target.outputStream().use { stream.copyTo(it) } }
    }
}
