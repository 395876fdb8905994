package validation

/** A check that a text field's text must pass; [message] says what is wrong when it does not. */
abstract class TextValidator(val message: String) {
    abstract fun isValid(text: CharSequence, isEmpty: Boolean): Boolean
}
