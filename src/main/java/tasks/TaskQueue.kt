package tasks

/**
 * Runs enqueued tasks one at a time, in the order they were enqueued, on the caller's thread: a task
 * that hands work on to an executor has handed it on when enqueue returns.
 */
object TaskQueue {
    @Synchronized
    fun enqueue(task: () -> Unit) {
        task()
    }
}
