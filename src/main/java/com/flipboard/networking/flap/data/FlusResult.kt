/*
 * Serializable result carrying a URL and an ok flag, read through getters; absent fields decode to
 * their defaults.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
class FlusResult (
    private var url: String = "",
    private var ok: Boolean = false
) {
    fun getOk() : Boolean {
        return ok
    }

    fun getUrl() : String {
       return url
    }
}
