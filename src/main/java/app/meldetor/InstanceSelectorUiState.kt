package app.meldetor

/** The instance selector's state: whether a connection is being checked, and how the last one failed. */
data class InstanceSelectorUiState(
    private val loading: Boolean = false,
    private val connection: InstanceConnectionState = InstanceConnectionState.NONE,
    private val message: String? = null,
) {
    fun isLoading() = loading

    fun connectionState() = connection

    /** The server's own words for a failure, if it gave any. */
    fun errorMessage() = message
}
