/*
 * Open serializable base for response envelopes, holding success, code, message and error fields
 * shared by subclasses such as FlapListResponse.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
open class FlapResult {
    constructor()

    var success: Boolean = false
    var code: Int = 0
        /**
         * A private setter lets callers read code but never assign it.
         */
        private set
    var message: String? = null
    private var time: Long = 0
    var errorcode: Int = 0
        private set
    var errormessage: String? = null
    var displaymessage: String? = null
        private set
}
