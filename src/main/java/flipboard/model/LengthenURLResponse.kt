package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** A short link's target, in [result]. */
class LengthenURLResponse : FlipboardBaseResponse() {
    val result: String? = null
}
