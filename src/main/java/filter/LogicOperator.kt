/*
 * Maps logic operators to their response strings; UNSUPPORTED holds an empty string.
 */
package filter

enum class LogicOperator(val responseValue: String) {
    AND("AND"),
    OR("OR"),
    UNSUPPORTED("");

    companion object
}
