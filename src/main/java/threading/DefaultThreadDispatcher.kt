/*
 * Runs blocks in one of three places: a fixed pool sized to the CPU count, a single serial thread,
 * or the main looper. Serial and parallel blocks first go through TaskQueue.enqueue, which then
 * hands them to their executor. dispose shuts down both executors but does not affect main-thread
 * posting.
 */
package threading

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileFilter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern
import tasks.TaskQueue

internal class DefaultThreadDispatcher(private val context: Context) : ThreadDispatcher {

    private val parallelPool: ExecutorService = Executors.newFixedThreadPool(countCpuCores())
    private val serialExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Counts the entries in /sys/devices/system/cpu whose names are cpu followed by digits, so
     * cpu0 to cpu7 gives 8. A null listing fails on size, and that or any other exception gives 1.
     */
    private fun countCpuCores(): Int {
        return try {
            val dir = File("/sys/devices/system/cpu/")
            val files = dir.listFiles(FileFilter { isCpuDirectory(it) })
            files.size
        } catch (e: Exception) {
            1
        }
    }

    private fun isCpuDirectory(pathname: File): Boolean {
        // Pattern.matches must match the whole name, so entries such as cpufreq or cpuidle are not
        // counted.
        return Pattern.matches("cpu[0-9]+", pathname.name)
    }

    override fun runSerial(block: () -> Unit) {
        TaskQueue.enqueue { serialExecutor.execute { block() } }
    }

    override fun runParallel(block: () -> Unit) {
        TaskQueue.enqueue { parallelPool.execute { block() } }
    }

    override fun runOnMainThread(block: () -> Unit) {
        // A new Handler is made on each call, and the block always runs later on the main looper,
        // never inline.
        Handler(context.mainLooper).post { block() }
    }

    override fun dispose() {
        parallelPool.shutdown()
        serialExecutor.shutdown()
    }
}
