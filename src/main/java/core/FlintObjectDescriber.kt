package core

import flipboard.model.FlintObject

object FlintObjectDescriber {
    /** The ads of an answer of the ad server, one "type/sub type id" each; null with none. */
    @JvmStatic
    fun describe(flintObject: FlintObject): String? =
        flintObject.ads?.takeIf { it.isNotEmpty() }?.joinToString { "${it.ad_type}/${it.sub_type} ${it.flint_ad_id}" }
}
