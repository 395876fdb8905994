package com.flipboard.customFeed

/**
 * One shared instance that does nothing when invoked.
 */
internal object NoOpAction : Function0<Unit> {
    override fun invoke() {
    }
}
