package flipboard.gui.section

/** The first [count] names, comma separated; null when there is none. */
fun List<String?>.join(count: Int): String? = filterNotNull().take(count).takeIf { it.isNotEmpty() }?.joinToString(", ")
