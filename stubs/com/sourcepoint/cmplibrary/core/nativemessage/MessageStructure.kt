// Part of the consent SDK stand-in (see SpConsentLib.kt): a message that the app draws itself; the
// stand-in sends none.
package com.sourcepoint.cmplibrary.core.nativemessage

class MessageStructure
