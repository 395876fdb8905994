package threading

/**
 * Covariant R lets Left, an Either<Nothing>, stand in for any Either<R>.
 */
internal sealed class Either<out R> {
    /**
     * Represents the right side of [Either] class which by convention is a "Success".
     */
    data class Right<out R>(val r: R) : Either<R>()

    /**
     * Represents the left side of [Either] class which by convention is a "Failure".
     */
    data class Left(val t: Throwable) : Either<Nothing>()
}
