// Stand-in for the Branch deep-link SDK (io.branch.referral), whose link service cannot be had
// here. Links are made whole from their properties (the control parameters go into the link's
// query, under the app's link domain), and a launch from such a link hands its parameters to the
// session, as "+clicked_branch_link" and "~referring_link" with the link's own parameters.
package io.branch.referral

import android.app.Activity
import android.content.Context
import android.net.Uri
import org.json.JSONObject

class Branch private constructor() {
    /** Hears the session's parameters once it has started. */
    fun interface BranchReferralInitListener {
        fun onInitFinished(referringParams: JSONObject?)
    }

    private var latestParams = JSONObject()

    /** Starts a session for [activity], opened from [data]; the listener hears at once. */
    fun initSession(callback: BranchReferralInitListener, data: Uri?, activity: Activity): Boolean {
        val params = JSONObject().put("+clicked_branch_link", isLink(data))
        if (data != null && isLink(data)) {
            params.put("~referring_link", data.toString())
            data.queryParameterNames.forEach { params.put(it, data.getQueryParameter(it)) }
        }
        latestParams = params
        callback.onInitFinished(params)
        return true
    }

    fun getLatestReferringParams(): JSONObject = latestParams

    private fun isLink(data: Uri?) = data != null && data.toString().startsWith(LINK_BASE)

    companion object {
        /** The app's link domain. */
        const val LINK_BASE = "https://links.flipboard.example/open"

        private var instance: Branch? = null

        @JvmStatic
        fun getAutoInstance(context: Context): Branch = instance ?: Branch().also { instance = it }
    }
}
