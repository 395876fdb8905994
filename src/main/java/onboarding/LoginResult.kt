package onboarding

/** How a login or sign-up ended: whether it worked, and whether it was an existing account. */
open class LoginResult(val isSuccess: Boolean, val isExistingUser: Boolean)

/** An existing account signed in. */
class ExistingAccountLogin : LoginResult(true, true)

/** A new account was made. */
class NewAccountLogin : LoginResult(true, false)
