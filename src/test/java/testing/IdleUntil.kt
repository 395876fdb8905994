package testing

import android.os.Looper
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/** Runs the main thread's tasks (background answers post to it) until [condition] holds; fails after [timeoutMillis]. */
fun idleUntil(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/** Runs the main thread's tasks until [read] gives a value, and returns it. */
fun <T : Any> idleUntilValue(read: () -> T?): T {
    var value: T? = null
    idleUntil { read().also { value = it } != null }
    return value!!
}
