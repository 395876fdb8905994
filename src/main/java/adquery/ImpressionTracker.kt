package adquery

/** Told when an ad's impression is reported. */
fun interface ImpressionTracker {
    fun onImpression()
}
