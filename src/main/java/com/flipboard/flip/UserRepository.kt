package com.flipboard.flip

import flipboard.service.Account
import flipboard.service.FlipboardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The signed-in user as the flip sees it. */
class UserRepository {
    val userId: String
        get() = FlipboardManager.instance.user.uid

    /** Reads the user's accounts again from flap (after the user may have verified the email); a failed read changes nothing. */
    suspend fun sync() = withContext(Dispatchers.IO) {
        runCatching { FlipboardManager.instance.flapClient.getFlapService().getUserInfo(0).blockingFirst() }.getOrNull()
            ?.myServices?.forEach { FlipboardManager.instance.user.setAccount(Account(it.service, it.email, it.name)) }
    }
}
