/*
 * Disposable Single observer that drops the value and prints error stack traces only when
 * ScreenUtil.DEBUG is set.
 */
package rxutil

import io.reactivex.rxjava3.observers.DisposableSingleObserver
import util.ScreenUtil

open class LoggingSingleObserverWithValue<T : Any> : DisposableSingleObserver<T>() {

    override fun onError(e: Throwable)  {
        if (ScreenUtil.DEBUG) {
            e.printStackTrace()
        }
    }

    override fun onSuccess(t: T) {
    }
}
