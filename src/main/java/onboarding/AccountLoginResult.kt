package onboarding

import android.content.Intent

/** The login screen's answer to its caller: its result code and intent, and whether the terms still need accepting. */
class AccountLoginResult(
    val resultCode: Int,
    isSuccess: Boolean,
    val needsTermsAcceptance: Boolean,
    isExistingUser: Boolean,
    val resultIntent: Intent?
) : LoginResult(isSuccess, isExistingUser)
