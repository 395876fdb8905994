/*
 * Completable observer that ignores completion and prints error stack traces only when
 * ScreenUtil.DEBUG is set.
 */
package rxutil

import io.reactivex.rxjava3.observers.DisposableCompletableObserver
import util.ScreenUtil

class ErrorLoggingCompletable : DisposableCompletableObserver() {
    override fun onError(e: Throwable) {
        if (ScreenUtil.DEBUG) {
            e.printStackTrace()
        }
    }

    override fun onComplete() {
    }
}
