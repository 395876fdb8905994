package rxutil

/**
 * Converts a list to an observable with the same members
 */
class ListToObservableMapper<T> : mm.f_2<List<T>, jm.l_2<T>> {

    override fun apply(listOfT: List<T>): jm.l_2<T> {
        return jm.l_2.X(listOfT)
    }
}
