package rxutil

/**
 * Allows one-to-many communication via an enum of events
 */
class StateRelay<T : StateRelay.StateEvent<out M>, M : Enum<*>> {

    /**
     * One subject per relay, shared by every observer of observable.
     */
    private val subject: gn.e_2<T> = gn.b_2.W0<T>().U0()

    val observable: jm.l_2<T>
        get() = subject

    fun send(message: T) {
        subject.c(message)
    }

    /**
     * Each event carries one enum value from M.
     */
    abstract class StateEvent<M : Enum<*>>(val message: M)
}
