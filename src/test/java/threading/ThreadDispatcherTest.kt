/*
 * Tests ThreadDispatcher: serial tasks run in the order they are submitted, a parallel task runs
 * alongside them, and runOnMainThread runs on the main looper. A task queued before dispose still
 * runs, while one submitted after it is refused with RejectedExecutionException.
 */
package threading

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThreadDispatcherTest {
    @Test
    fun serialInOrderParallelAndMain() {
        val dispatcher = ThreadDispatcher.createDispatcher(ApplicationProvider.getApplicationContext())
        // Synchronized because the serial tasks add from a worker thread.
        val order = Collections.synchronizedList(mutableListOf<Int>())
        // 11 is the ten serial tasks plus the one parallel task.
        val done = CountDownLatch(11)
        repeat(10) { i -> dispatcher.runSerial { order += i; done.countDown() } }
        dispatcher.runParallel { done.countDown() }
        // await gives false on timeout, so a stuck task fails here instead of hanging.
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals((0..9).toList(), order)

        var onMain = false
        dispatcher.runOnMainThread { onMain = Looper.myLooper() == Looper.getMainLooper() }
        // Robolectric's main looper runs posted tasks only when idled, so onMain is set here.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(onMain)
        dispatcher.dispose()
    }

    @Test
    fun aTaskSubmittedBeforeDisposeRunsAndOneAfterIsRefused() {
        val dispatcher = ThreadDispatcher.createDispatcher(ApplicationProvider.getApplicationContext())
        val ran = CountDownLatch(1)
        dispatcher.runSerial { ran.countDown() }
        dispatcher.dispose()
        // dispose does not drop the task already queued.
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        // After dispose any new submission throws.
        assertThrows(RejectedExecutionException::class.java) { dispatcher.runSerial {} }
    }
}
