/*
 * Clears the shared flag only, leaving the activity open.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.MutableState

class DismissFlagAction(
    private val flag: MutableState<Boolean>
) : (() -> Unit) {
    override fun invoke() {
        flag.value = false
    }
}
