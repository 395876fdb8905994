package rxutil

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

/**
 * Converts a list to an observable with the same members
 */
class ListToObservableMapper<T : Any> : Function<List<T>, Observable<T>> {

    override fun apply(listOfT: List<T>): Observable<T> {
        return Observable.fromIterable(listOfT)
    }
}
