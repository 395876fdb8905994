package flipboard.model

/** The first-launch config: the categories the picker offers. */
class ConfigFirstLaunch {
    @JvmField
    var SectionsToChooseFrom: List<FirstRunSection> = emptyList()
}
