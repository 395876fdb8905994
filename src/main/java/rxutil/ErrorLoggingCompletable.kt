package rxutil

import cn.a_2
import util.ScreenUtil

/**
 * Errors print only when ScreenUtil.DEBUG is set and are otherwise dropped; completion does
 * nothing.
 */
class ErrorLoggingCompletable : a_2() {
    override fun a(e: Throwable) {
        if (ScreenUtil.DEBUG) {
            e.printStackTrace()
        }
    }

    override fun onComplete() {
    }
}
