/*
 * Decodes a FlapResult whose payload is one optional string under the JSON key result, null when
 * absent.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StringFlapResult(@SerialName("result")val result: String? = null) : FlapResult()
