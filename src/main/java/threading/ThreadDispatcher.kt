package threading

/**
 * Use this to handle your thread dispatching
 */
interface ThreadDispatcher {

    /**
     * Call [createDispatcher] to instantiate an instance
     */
    companion object

    /**
     * Submit task to a serial queue.
     */
    fun runSerial(block: () -> Unit)

    /**
     * Submit task to a parallel pool.
     */
    fun runParallel(block: () -> Unit)

    /**
     * Submit task to UI thread
     */
    fun runOnMainThread(block: () -> Unit)

    /**
     * Tears down the underlying resources created on behalf of this dispatcher
     * Should only call this when you know it's no longer necessary use [ThreadDispatcher]
     */
    fun dispose()
}
