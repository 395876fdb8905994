/*
 * Holds one image url, which is empty when the JSON omits it.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
class FlusImage {
    val url: String? = ""
}
