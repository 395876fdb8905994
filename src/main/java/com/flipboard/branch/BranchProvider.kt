package com.flipboard.branch

import android.app.Activity
import android.content.Context
import io.branch.referral.util.LinkProperties
import org.json.JSONObject

/** The app's deep links: making a link, and the session that a launch from a link starts. */
interface BranchProvider {
    /** A link of [properties]: its parameters, with the link itself as "~referring_link"; null when none can be made. */
    suspend fun createLink(context: Context, properties: LinkProperties): JSONObject?

    /** Starts the session of [activity]'s launch; [onSessionInitialized] gets its parameters. */
    fun initSession(activity: Activity, onSessionInitialized: (JSONObject?) -> Unit)

    fun getSessionParams(context: Context): JSONObject?

    fun isInitialized(): Boolean

    /** Whether the app was opened from one of its links; never, where no session starts. */
    fun isBranchLaunch(): Boolean = false
}
