package flipboard.activities

import flipboard.core.R

/** The steps of the login screen's email page: its texts, and whether a new password must be long enough. */
enum class LoginInputType(val headerTextResId: Int, val subheaderTextResId: Int, val buttonTextResId: Int, val enforcePasswordCharacterLimit: Boolean) {
    INPUT_EMAIL(R.string.account_email_header, R.string.account_email_subheader, R.string.next_button, false),
    INPUT_EMAIL_LOGIN_ONLY(R.string.account_login_header, R.string.account_email_login_subheader, R.string.next_button, false),
    INPUT_PASSWORD_LOGIN(R.string.account_password_login_header, R.string.account_password_login_subheader, R.string.account_login_button, false),
    INPUT_PASSWORD_SIGNUP(R.string.account_password_signup_header, R.string.account_password_signup_subheader, R.string.account_create_button, true)
}
