/*
 * Disposable Observable observer that drops items and completion and prints error stack traces
 * only when ScreenUtil.DEBUG is set; it is open for overriding.
 */
package rxutil

import io.reactivex.rxjava3.observers.DisposableObserver
import util.ScreenUtil

open class LoggingSingleObserver<T : Any> : DisposableObserver<T>() {

    override fun onError(e: Throwable)  {
        if (ScreenUtil.DEBUG) {
            e.printStackTrace()
        }
    }

    override fun onNext(t: T) {
    }

    override fun onComplete() {
    }
}
