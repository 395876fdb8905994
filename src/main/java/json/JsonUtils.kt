package json

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/** The app's JSON reading and writing, through one Gson. */
object JsonUtils {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)

    fun <T> fromJson(json: String?, type: Class<T>): T? = gson.fromJson(json, type)

    fun <T> fromJsonBytes(bytes: ByteArray?, type: TypeToken<T>): T? = bytes?.let { gson.fromJson(String(it, Charsets.UTF_8), type) }

    fun <T> fromJsonBytes(bytes: ByteArray?, type: Class<T>): T? = bytes?.let { gson.fromJson(String(it, Charsets.UTF_8), type) }

    /** Null when the file cannot be read or parsed. */
    fun <T> fromJsonFile(file: File, type: Class<T>): T? =
        try {
            file.bufferedReader().use { gson.fromJson(it, type) }
        } catch (e: Exception) {
            null
        }

    fun writeJsonFile(value: Any, file: File) {
        file.bufferedWriter().use { gson.toJson(value, it) }
    }
}
