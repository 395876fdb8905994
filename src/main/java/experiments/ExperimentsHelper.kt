package experiments

/** The experiments this user is in, as the ad server and Ad Manager are told of them. */
object ExperimentsHelper {
    @JvmStatic
    fun getSegments(): List<String> = listOfNotNull("ngl".takeIf { NglExperiment.isEnabled() })

    @JvmStatic
    fun getExperimentsParam(): String = getSegments().joinToString(",")
}
