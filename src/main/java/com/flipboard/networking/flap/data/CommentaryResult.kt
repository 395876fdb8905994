/*
 * Decodes a commentary result as an optional list of items, which defaults to null when absent.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentaryResult(val items: List<CommentaryResultItem>? = null): FlapResult()
