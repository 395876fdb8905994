/*
 * Shared singleton function that maps a ProgressDialogFragment to whatever its id() returns.
 */
package com.flipboard.flip

import model.ProgressDialogFragment

internal class ExtractDescriptionLambda : Function1<ProgressDialogFragment, Any> {

    override fun invoke(p: ProgressDialogFragment): Any = p.id()

    companion object {
        @JvmField
        val INSTANCE = ExtractDescriptionLambda()
    }
}
