package login
open class LoginResult(val isSuccess: Boolean)
