package json

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStream

/** The app's Gson, and reading of JSON streams: one or more JSON values one after another. */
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
}
