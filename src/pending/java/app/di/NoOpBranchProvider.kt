package app.di

import android.app.Activity
import android.content.Context
import com.flipboard.branch.BranchProvider

class NoOpBranchProvider : BranchProvider {
    /**
     * Never set to true, so isInitialized always reports false.
     */
    private var initialized = false

    override suspend fun createLink(context: Context, properties: q6.f_2): q6.g_2? = null
    /**
     * Calls back at once with null, so callers still continue.
     */
    override fun initSession(activity: Activity, onSessionInitialized: (q6.g_2?) -> Unit) {
        onSessionInitialized(null)
    }
    override fun getSessionParams(context: Context) = null
    override fun isInitialized() = initialized
}
