/*
 * Checks that CrashShield records a crash key only after enable(): a report made before enabling
 * leaves its key unrecorded, and a report made after it is recorded.
 */
package crash

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashShieldTest {
    @Test
    fun recordsKeysOnlyOnceEnabled() {
        val early = Any()
        CrashShield.reportCrash(RuntimeException("early"), early)
        assertFalse(CrashShield.isReported(early))
        CrashShield.enable()
        val key = Any()
        CrashShield.reportCrash(RuntimeException("boom"), key)
        assertTrue(CrashShield.isReported(key))
    }
}
