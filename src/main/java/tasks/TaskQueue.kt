package tasks

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs enqueued tasks one at a time, in the order they were enqueued, off the caller's thread.
 */
object TaskQueue {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun enqueue(task: () -> Unit) {
        executor.execute(task)
    }
}
