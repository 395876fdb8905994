package experiments

import flipboard.service.flipboardSettings

/** The "ngl" feed experiment; on when the app's settings say so. */
object NglExperiment {
    @JvmStatic
    fun isEnabled(): Boolean = flipboardSettings.getBoolean("ngl_experiment", false)
}
