package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * Every size defaults to null, so any subset may be missing from the payload without failing to
 * decode.
 */
@Serializable
class FlusImages (
    private var original: FlusImage? = null,
    private var xlarge: FlusImage? = null,
    private var large: FlusImage? = null,
    private var medium: FlusImage? = null,
    private var small: FlusImage? = null
) {
    /**
     * Getter for preferred image. Returns the medium image, falling back to large, xlarge and then original. Returns null if none of these is present.
     */
    fun getPreferredImage() : FlusImage? {
        return medium ?: large ?: xlarge ?: original
    }
}
