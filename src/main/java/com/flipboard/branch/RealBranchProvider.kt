/*
 * Implements BranchProvider on the SDK instance held by BranchHelper. The initialized flag is set
 * only in the session callback. Until initSession completes, getSessionParams gives null and
 * isBranchLaunch gives false.
 */
package com.flipboard.branch

import android.app.Activity
import android.content.Context
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.util.LinkProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The deep links of the deep-link SDK. */
class RealBranchProvider(private val branchHelper: BranchHelper) : BranchProvider {
    private var initialized = false

    /**
     * The synchronous getShortUrl may block on the network, so it runs on the IO dispatcher.
     */
    override suspend fun createLink(context: Context, properties: LinkProperties): JSONObject? = withContext(Dispatchers.IO) {
        BranchUniversalObject().getShortUrl(context, properties)?.let { url ->
            JSONObject(properties.getControlParams() as Map<*, *>).put("~referring_link", url)
        }
    }

    override fun initSession(activity: Activity, onSessionInitialized: (JSONObject?) -> Unit) {
        // The intent's data URI is handed to the SDK, and a missing intent passes null.
        branchHelper.branch.initSession(Branch.BranchReferralInitListener { params ->
            initialized = true
            onSessionInitialized(params)
        }, activity.intent?.data, activity)
    }

    override fun getSessionParams(context: Context): JSONObject? = if (initialized) branchHelper.branch.getLatestReferringParams() else null

    override fun isInitialized() = initialized

    /**
     * The launch flag comes from the latest referring params, and optBoolean gives false when the
     * key is absent.
     */
    override fun isBranchLaunch() = initialized && branchHelper.branch.getLatestReferringParams().optBoolean("+clicked_branch_link")
}
