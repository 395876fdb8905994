// Stand-in for the consent SDK's (SourcePoint CMP; no registry serves it) client callbacks, with the
// members that the app's ConsentHelper implements. The stand-in is described in SpConsentLib.kt.
package com.sourcepoint.cmplibrary

import android.view.View
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.exposed.SPConsents

interface SpClient {
    fun onUIReady(view: View)

    fun onUIFinished(view: View)

    fun onAction(view: View, consentAction: ConsentAction): ConsentAction

    fun onConsentReady(consent: SPConsents)

    fun onSpFinished(sPConsents: SPConsents)

    fun onError(error: Throwable)

    fun onNoIntentActivitiesFound(url: String)

    fun onNativeMessageReady(message: MessageStructure, messageController: NativeMessageController)
}

/** Hands the answer of a message that the app draws itself; the stand-in sends no such message. */
interface NativeMessageController
