/*
 * Implements BranchProvider without doing any Branch work: links and session params come back
 * null, and isInitialized reports false.
 */
package app.di

import android.app.Activity
import android.content.Context
import com.flipboard.branch.BranchProvider
import io.branch.referral.util.LinkProperties
import org.json.JSONObject

class NoOpBranchProvider : BranchProvider {
    private var initialized = false

    override suspend fun createLink(context: Context, properties: LinkProperties): JSONObject? = null
    override fun initSession(activity: Activity, onSessionInitialized: (JSONObject?) -> Unit) {
        // Calls back at once with null, so callers waiting for a session carry on.
        onSessionInitialized(null)
    }
    override fun getSessionParams(context: Context) = null
    override fun isInitialized() = initialized
}
