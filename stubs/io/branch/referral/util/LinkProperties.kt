// Stand-in for the Branch deep-link SDK's link properties (io.branch.referral.util): the control
// parameters that a link carries.
package io.branch.referral.util

class LinkProperties {
    private val controlParams = HashMap<String, String>()

    fun addControlParameter(key: String, value: String): LinkProperties = apply { controlParams[key] = value }

    fun getControlParams(): HashMap<String, String> = controlParams
}
