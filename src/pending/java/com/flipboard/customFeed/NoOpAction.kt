package com.flipboard.customFeed

/**
 * Stateless shared callback for slots that need a () -> Unit doing nothing.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
