/*
 * A single shared callback that takes a v0.m_2 value and does nothing with it.
 */
package com.flipboard.customFeed

internal object EmptyLayoutListener : Function1<v0.m_2, Unit> {
    override fun invoke(ignored: v0.m_2) {
    }
}
