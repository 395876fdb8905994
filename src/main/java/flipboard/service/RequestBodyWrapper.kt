/*
 * Compresses a request body with deflate as it is streamed out, keeping its content type; the
 * length is reported as -1 (unknown) because the compressed size isn't known beforehand.
 */
package flipboard.service

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.DeflaterSink
import okio.buffer
import java.util.zip.Deflater

/** Sends [body] deflated, for endpoints that declare "Content-Encoding: deflate". */
class RequestBodyWrapper(private val body: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = -1

    override fun writeTo(sink: BufferedSink) {
        val deflated = DeflaterSink(sink, Deflater()).buffer()
        body.writeTo(deflated)
        // Closing finishes the deflate stream and writes its last block; without it the sent body
        // would end truncated.
        deflated.close()
    }
}
