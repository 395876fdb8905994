package rxutil

/**
 * Allows one-to-many communication
 * Similar to StateRelay, without an enumerator for states
 */
class MessageRelay<T : Any> {

    /**
     * One subject per relay, so every observer of observable shares each sent message.
     */
    private val subject: gn.e_2<T> = gn.b_2.W0<T>().U0()

    val observable: jm.l_2<T>
        get() = subject

    fun send(message: T) {
        subject.c(message)
    }
}
