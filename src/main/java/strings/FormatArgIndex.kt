package strings

/** Where the first argument placeholder ("%s", "%1$s") stands in [template]; -1 when it has none. */
fun formatArgIndex(template: String): Int = Regex("%(\\d+\\$)?s").find(template)?.range?.first ?: -1
