// Part of the consent SDK stand-in (see SpConsentLib.kt): builds the library for a screen on first use.
package com.sourcepoint.cmplibrary.creation.delegate

import android.app.Activity
import com.sourcepoint.cmplibrary.ConsentMessages
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.creation.SpConfig

class SpCmpBuilder {
    lateinit var activity: Activity
    lateinit var spClient: SpClient
    lateinit var spConfig: SpConfig
    var authId: String? = null
}

fun spConsentLibLazy(dsl: SpCmpBuilder.() -> Unit): Lazy<SpConsentLib> = lazy {
    SpCmpBuilder().apply(dsl).run { ConsentMessages(activity, spConfig, spClient) }
}
