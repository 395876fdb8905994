package json

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.InputStream

/** The app's JSON reading and writing through one Gson, including JSON streams: one or more JSON values one after another. */
object JsonUtil {
    private val gson = Gson()

    @JvmStatic
    fun getGson(): Gson = gson

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    @JvmStatic
    fun <T> fromJsonStreaming(input: InputStream, type: Class<T>): JsonStream<T> = JsonStream(gson, input, type)

    @JvmStatic
    fun <T> fromJsonStreamingGson(input: InputStream, type: TypeToken<T>): JsonStream<T> = JsonStream(gson, input, type.type)

    /** Null when the text is null or cannot be parsed as the type. */
    fun <T> fromJson(json: String?, type: Class<T>): T? = orNull { gson.fromJson(json, type) }

    fun <T> fromJsonBytes(bytes: ByteArray?, type: TypeToken<T>): T? = bytes?.let { orNull { gson.fromJson(String(it, Charsets.UTF_8), type) } }

    fun <T> fromJsonBytes(bytes: ByteArray?, type: Class<T>): T? = bytes?.let { orNull { gson.fromJson(String(it, Charsets.UTF_8), type) } }

    private inline fun <T> orNull(parse: () -> T?): T? =
        try {
            parse()
        } catch (e: JsonParseException) {
            null
        }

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
