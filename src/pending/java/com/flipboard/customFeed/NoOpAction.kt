package com.flipboard.customFeed

/**
 * Stateless shared callback for slots that need a () -> Unit doing nothing: one shared instance
 * that does nothing when invoked.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
