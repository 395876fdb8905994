package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A section search answered by category. */
@Serializable
class SearchCategoriesResult(@SerialName("stream") val categories: List<SearchResultCategory>? = null)
