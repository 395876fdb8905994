package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** A flap answer with an HTTP-like [code] and a [result] of type T. */
open class FlapObjectResult<T> : FlipboardBaseResponse() {
    val code: Int = 0
    val result: T? = null
}
