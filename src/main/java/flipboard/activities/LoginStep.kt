/*
 * Lists four login steps, each with a numeric index and a usage name.
 */
package flipboard.activities

enum class LoginStep(val index: Int, val usageName: String) {
    BUTTONS(0, "connect"),
    EMAIL_INPUT(1, "enter_credential"),
    DETAILS_INPUT(2, "create_profile"),
    LOGIN_LINK_CHECK_EMAIL(3, "login_link")
}
