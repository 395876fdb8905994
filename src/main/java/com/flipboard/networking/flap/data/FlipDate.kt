/*
 * Serializable holder for a single date string, empty until set.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class FlipDate {
    /**
     * The backslash stops Kotlin reading $date as a string template, so the serial key stays
     * literally $date.
     */
    @SerialName("\$date")
    var date: String? = ""
        private set

    constructor()
}
