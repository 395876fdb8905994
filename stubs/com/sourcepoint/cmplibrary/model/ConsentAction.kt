// Part of the consent SDK stand-in (see SpConsentLib.kt): what the user did in a message or the
// privacy manager, and the privacy manager's tabs.
package com.sourcepoint.cmplibrary.model

import com.sourcepoint.cmplibrary.exception.CampaignType

enum class ActionType { ACCEPT_ALL, REJECT_ALL, SAVE_AND_EXIT, SHOW_OPTIONS, PM_DISMISS }

class ConsentAction(val actionType: ActionType, val campaignType: CampaignType)

enum class PMTab { DEFAULT, PURPOSES, VENDORS, FEATURES }
