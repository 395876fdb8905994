/*
 * Outcome of loading likes: idle, or an error carrying the FlapResult.
 */
package com.flipboard.commentary

import com.flipboard.networking.flap.data.FlapResult

sealed class LikesState {
    object Idle : LikesState()
    class Error(val flapResult: FlapResult) : LikesState()
}
