// Part of the consent SDK stand-in (see SpConsentLib.kt): the property's configuration.
package com.sourcepoint.cmplibrary.creation

import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv
import com.sourcepoint.cmplibrary.exception.CampaignType

/**
 * Holds a property's consent settings, which config { +CampaignType.GDPR } builds, copying the
 * campaign list.
 */
class SpConfig(val accountId: Int, val propertyId: Int, val propertyName: String, val campaignsEnv: CampaignsEnv, val campaigns: List<CampaignType>)

class SpConfigDataBuilder {
    var accountId = 0
    var propertyId = 0
    var propertyName = ""
    var campaignsEnv = CampaignsEnv.PUBLIC
    private val campaigns = mutableListOf<CampaignType>()

    operator fun CampaignType.unaryPlus() {
        campaigns += this
    }

    fun build() = SpConfig(accountId, propertyId, propertyName, campaignsEnv, campaigns.toList())
}

fun config(dsl: SpConfigDataBuilder.() -> Unit): SpConfig = SpConfigDataBuilder().apply(dsl).build()
