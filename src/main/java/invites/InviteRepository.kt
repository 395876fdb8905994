package invites

import flipboard.activities.FlipboardActivity
import flipboard.model.Invite
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The contributor invites the app holds, by invite id, until one is accepted. */
class InviteRepository private constructor() {
    private val invites = HashMap<String, Invite>()

    fun getInvite(inviteId: String): Invite? = invites[inviteId]

    fun remove(inviteId: String?) {
        invites.remove(inviteId)
    }

    /** Accepts the invite to the magazine on flap; null when flap could not be reached. */
    suspend fun acceptInvite(activity: FlipboardActivity, magazineTarget: String, token: String): FlipboardBaseResponse? = withContext(Dispatchers.IO) {
        runCatching { FlipboardManager.instance.flapClient.getFlapService().acceptContributorInvite(magazineTarget, token).blockingFirst() }.getOrNull()
    }

    companion object {
        private val instance = InviteRepository()

        @JvmStatic
        fun getInstance() = instance
    }
}
