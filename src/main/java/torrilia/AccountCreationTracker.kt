/*
 * Records an account-creation usage event only when a sign-in made a new account; signing in to an
 * existing account logs nothing.
 */
package torrilia

import flipboard.toolbox.usage.UsageEvent

/** Counts the accounts made in the app. */
object AccountCreationTracker {
    fun onSignedIn(existingAccount: Boolean) {
        if (!existingAccount) {
            UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.create_account)
                .submit()
        }
    }
}
