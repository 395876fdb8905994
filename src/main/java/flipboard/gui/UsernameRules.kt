package flipboard.gui

import java.util.regex.Pattern

/** What a username may be: letters, digits and underscores, 3 to 20 of them. */
object UsernameRules {
    private val pattern = Pattern.compile("[A-Za-z0-9_]{3,20}")

    fun usernamePattern(): Pattern = pattern
}
