// Part of the consent SDK stand-in (see SpConsentLib.kt): the user's choices, kept in the app's
// default preferences under "sp.<campaign>." keys, and the consent strings made from them.
@file:JvmName("SpUtils")

package com.sourcepoint.cmplibrary.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.exposed.CCPAConsent
import com.sourcepoint.cmplibrary.model.exposed.GDPRConsent
import com.sourcepoint.cmplibrary.model.exposed.SPCCPAConsent
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SPGDPRConsent

/** The purposes that a campaign asks consent for, by id. */
internal fun purposes(campaign: CampaignType): Map<Int, String> = when (campaign) {
    CampaignType.GDPR -> mapOf(
        1 to "Store and access information on a device",
        2 to "Use limited data to select ads",
        3 to "Create profiles for personalised ads",
        4 to "Measure ad performance"
    )
    CampaignType.CCPA -> mapOf(1 to "Sell or share my personal information")
}

private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

private fun key(campaign: CampaignType, name: String) = campaign.name.lowercase().let { "sp.$it.$name" }

internal fun setApplies(context: Context, campaign: CampaignType) {
    prefs(context).edit().putBoolean(key(campaign, "${campaign.name.lowercase()}Applies"), true).apply()
}

/** The accepted purposes, or null while the user has not chosen. */
internal fun acceptedPurposes(context: Context, campaign: CampaignType): Set<Int>? =
    prefs(context).getStringSet(key(campaign, "purposes"), null)?.map { it.toInt() }?.toSet()

/** Keeps the choice and the consent string made from it. */
internal fun storeChoice(context: Context, campaign: CampaignType, accepted: Set<Int>) {
    val consent = when (campaign) {
        CampaignType.GDPR -> Base64.encodeToString(byteArrayOf(2, accepted.sumOf { 1 shl (8 - it) }.toByte()),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        CampaignType.CCPA -> if (1 in accepted) "1YNN" else "1YYN"
    }
    prefs(context).edit().putStringSet(key(campaign, "purposes"), accepted.map { it.toString() }.toSet())
        .putString(key(campaign, "userConsent"), consent).apply()
}

fun campaignApplies(context: Context, campaign: CampaignType): Boolean =
    prefs(context).getBoolean(key(campaign, "${campaign.name.lowercase()}Applies"), false)

fun userConsents(context: Context): SPConsents = SPConsents(
    prefs(context).getString(key(CampaignType.GDPR, "userConsent"), null)?.let { SPGDPRConsent(GDPRConsent(it)) },
    prefs(context).getString(key(CampaignType.CCPA, "userConsent"), null)?.let { SPCCPAConsent(CCPAConsent(it)) }
)

fun clearAllData(context: Context) {
    prefs(context).edit().apply { prefs(context).all.keys.filter { it.startsWith("sp.") }.forEach { remove(it) } }.apply()
}
