/*
 * Wraps a typed flus result beside a flip payload left as an undecoded JSON object.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
class FlipusResult {
    val flus: FlusResult? = null
    val flip: JsonObject? = null
}
