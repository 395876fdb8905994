package com.flipboard.flip

import q6.k_2

// No-op callback that ignores its argument.
internal object ItemIgnoringAction : (k_2) -> Unit {
    /**
     * Being an object, one shared stateless instance serves every caller.
     */
    override fun invoke(p1: k_2) {}
}
