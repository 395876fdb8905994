/*
 * Progress of a commentary operation: idle, loading, or failed with a FailureReason.
 */
package com.flipboard.commentary

import comments.FailureReason

sealed class CommentaryStatus {
    object Idle : CommentaryStatus()

    object Loading : CommentaryStatus()
    class Failure(val failureReason: FailureReason) : CommentaryStatus()
}
