/*
 * Pairs a string predicate with the error message for input it rejects.
 */
package flipboard.gui

class InputValidator(val errorMessage: String, private val validatorCheck: (input: String) -> Boolean) {
    fun isValid(input: String): Boolean {
        return validatorCheck(input)
    }
}
