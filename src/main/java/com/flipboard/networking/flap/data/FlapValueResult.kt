package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/** An answer that is one value, such as a reserved or uploaded image's URL; ok tells that it worked. */
@Serializable
class FlapValueResult(val ok: Boolean = false, val value: String? = null)
