package flipboard.model

/** A category offered on the first launch: a section to follow, possibly picked beforehand; one per remote id. */
class FirstRunSection {
    var remoteid: String = ""
    var title: String = ""

    @JvmField
    var preselected: Boolean = false

    override fun equals(other: Any?) = other is FirstRunSection && other.remoteid == remoteid

    override fun hashCode() = remoteid.hashCode()
}
