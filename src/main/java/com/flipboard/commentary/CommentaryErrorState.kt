package com.flipboard.commentary

/** A failure that the commentary sheet tells the user about once. */
sealed class CommentaryErrorState {
    object None : CommentaryErrorState()

    class Error(val error: Throwable) : CommentaryErrorState()
}
