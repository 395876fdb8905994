package toolbox

/** Compares dotted version names such as "4.3.21". */
object VersionUtils {
    /**
     * Whether [version] is at least [minVersion], comparing the numbers between the dots in order;
     * a missing or non-numeric part counts as 0.
     */
    fun isSupportedVersion(version: String, minVersion: String): Boolean {
        val have = version.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val need = minVersion.split('.').map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(have.size, need.size)) {
            val a = have.getOrElse(i) { 0 }
            val b = need.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return true
    }
}
