/*
 * Serializable response pairing a generic result list with the status and error fields it inherits
 * from FlapResult.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class FlapListResponse<T>(val result: ResultList<T>) : FlapResult()
