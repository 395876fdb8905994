// Part of the identity SDK stand-in (see LRAtsManager): the callbacks of initialize and getEnvelope.
package com.selmemex.ats.callbacks

import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRError

interface LRInitializationCallback {
    fun onInitialized(success: Boolean, error: LRError?)
}

interface LREnvelopeCallback {
    fun onEnvelope(envelope: Envelope?, error: LRError?)
}
