// Part of the consent SDK stand-in (see SpConsentLib.kt): the privacy laws that a property's
// campaigns ask consent for.
package com.sourcepoint.cmplibrary.exception

enum class CampaignType { GDPR, CCPA }
