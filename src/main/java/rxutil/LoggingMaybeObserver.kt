/*
 * MaybeObserver that ignores values and completion and prints error stack traces only when
 * ScreenUtil.DEBUG is set; it keeps no Disposable.
 */
package rxutil

import io.reactivex.rxjava3.core.MaybeObserver
import io.reactivex.rxjava3.disposables.Disposable
import util.ScreenUtil

class LoggingMaybeObserver<T : Any> : MaybeObserver<T> {

    override fun onSubscribe(d: Disposable) {
    }

    override fun onError(e: Throwable)  {
        if (ScreenUtil.DEBUG) {
            e.printStackTrace()
        }
    }

    override fun onComplete() {
    }

    override fun onSuccess(t: T) {
    }
}
