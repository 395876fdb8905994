package rxutil

import util.ScreenUtil

/**
 * Keeps no subscription handle, ignores values and completion, and prints errors only under DEBUG.
 */
class LoggingMaybeObserver<T : Any> : jm.i_2<T> {

    override fun b(d: km.c_2) {
    }

    override fun a(e: Throwable)  {
        if (ScreenUtil.DEBUG) {
            e.printStackTrace()
        }
    }

    override fun onComplete() {
    }

    override fun onSuccess(t: T) {
    }
}
