/*
 * Implements six lifecycle callbacks. Each one forwards the observer and the owner to a different
 * static helper on e_2; for example, b calls e_2.a and l calls e_2.d. Changes must keep that
 * pairing, and the class adds no state of its own.
 */
package com.flipboard.customFeed

import androidx.lifecycle.e_2
import androidx.lifecycle.f_2
import androidx.lifecycle.v_2

class LifecycleObserver internal constructor() : f_2 {
    override fun b(
        owner: v_2,
    ) {
        e_2.a(this, owner)
    }

    override fun l(
        owner: v_2,
    ) {
        e_2.d(this, owner)
    }

    override fun n(
        owner: v_2,
    ) {
        e_2.c(this, owner)
    }

    override fun r(
        owner: v_2,
    ) {
        e_2.f(this, owner)
    }

    override fun t(
        owner: v_2,
    ) {
        e_2.b(this, owner)
    }

    override fun x(
        owner: v_2,
    ) {
        e_2.e(this, owner)
    }
}
