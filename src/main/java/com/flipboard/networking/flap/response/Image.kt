/*
 * Describes an image through optional URLs at several sizes and its original pixel size, from
 * which the aspect ratio is derived.
 */
package com.flipboard.networking.flap.response

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing sizes default to 0, so aspectRatio gives NaN for 0 over 0, or Infinity when only the
 * height is 0.
 */
@Serializable
class Image(
    val originalURL: String? = null,
    val smallURL: String? = null,
    val mediumURL: String? = null,
    val largeURL: String? = null,
    val xlargeURL: String? = null,

    @SerialName("original_width") @SerializedName("original_width")
    val originalWidth: Int = 0,
    @SerialName("original_height") @SerializedName("original_height")
    val originalHeight: Int = 0,
    @SerialName("original_hints")
    val originalHints: String? = null,
    val attribution: String? = null,

    val canSaveImage: Boolean = true,
) {
    /** Width over height, from the original size. */
    fun aspectRatio(): Float = originalWidth / originalHeight.toFloat()
}
