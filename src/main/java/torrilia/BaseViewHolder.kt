package torrilia

/** Shared state of the list rows, readied once at app start. */
object BaseViewHolder {
    @JvmStatic
    var isInitialized: Boolean = false
        private set

    @JvmStatic
    fun initialize() {
        isInitialized = true
    }
}
