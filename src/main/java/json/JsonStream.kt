package json

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Closeable
import java.io.InputStream
import java.lang.reflect.Type

/** Reads the JSON values of a stream one at a time, each as a [type]. */
class JsonStream<T>(private val gson: Gson, input: InputStream, private val type: Type) : Iterator<T>, Closeable {
    private val reader = JsonReader(input.reader(Charsets.UTF_8)).apply { isLenient = true }

    override fun hasNext(): Boolean = reader.peek() != JsonToken.END_DOCUMENT

    override fun next(): T = gson.fromJson(reader, type)

    override fun close() = reader.close()
}
