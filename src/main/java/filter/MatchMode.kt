/*
 * Maps match modes to their response strings; UNSUPPORTED holds an empty string.
 */
package filter

enum class MatchMode(val responseValue: String) {
    ALL("ALL"),
    ANY("ANY"),
    NONE("NONE"),
    UNSUPPORTED("");

    companion object
}
