/*
 * Maps section kinds to response strings; only SECTIONS has a non-empty value.
 */
package filter

enum class SectionKind(val responseValue: String) {
    SECTIONS("sections"),
    UNSUPPORTED("");

    companion object
}
