// Part of the consent SDK stand-in (see SpConsentLib.kt): the vendor's environment of the campaigns.
package com.sourcepoint.cmplibrary.data.network.util

enum class CampaignsEnv { STAGE, PUBLIC }
