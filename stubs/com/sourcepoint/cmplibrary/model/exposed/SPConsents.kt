// Part of the consent SDK stand-in (see SpConsentLib.kt): the stored consent of each campaign, as
// the strings that ad requests carry.
package com.sourcepoint.cmplibrary.model.exposed

class SPConsents(val gdpr: SPGDPRConsent?, val ccpa: SPCCPAConsent?)

class SPGDPRConsent(val consent: GDPRConsent)

/** [euconsent]: base64url of a version byte (2) and a byte with bit 8 - id set for each accepted purpose. */
class GDPRConsent(val euconsent: String)

class SPCCPAConsent(val consent: CCPAConsent)

/** [uspstring]: the US privacy string, "1YNN" when the sale of data is allowed, "1YYN" when opted out. */
class CCPAConsent(val uspstring: String)
