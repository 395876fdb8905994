/*
 * Forwards each caption value unchanged to the wrapped callback; CaptionFieldItem remembers one
 * instance.
 */
package com.flipboard.flip

import androidx.compose.ui.text.input.TextFieldValue

internal class CaptionInputCallback(private val callback: (TextFieldValue) -> Unit) :
    (TextFieldValue) -> Unit {
    override fun invoke(caption: TextFieldValue) = callback.invoke(caption)
}
