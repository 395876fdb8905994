package rxutil

import util.ScreenUtil

/**
 * Open so subclasses can handle values; the base prints errors only under DEBUG.
 */
open class LoggingSingleObserver<T : Any> : cn.b_2<T>() {

    override fun a(e: Throwable)  {
        if (ScreenUtil.DEBUG) {
            e.printStackTrace()
        }
    }

    override fun c(t: T) {
    }

    override fun onComplete() {
    }
}
