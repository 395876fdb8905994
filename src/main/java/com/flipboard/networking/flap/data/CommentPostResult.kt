/*
 * Decodes the result of posting a comment; action and id become null when absent from the input.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentPostResult(val action: String? = null, val id: String? = null): FlapResult()
