package rxutil

import util.ScreenUtil

/**
 * Open so subclasses can use the value; the base prints errors only under DEBUG.
 */
open class LoggingSingleObserverWithValue<T : Any> : cn.c_2<T>() {

    override fun a(e: Throwable)  {
        if (ScreenUtil.DEBUG) {
            e.printStackTrace()
        }
    }

    override fun onSuccess(t: T) {
    }
}
