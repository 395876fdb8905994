package ui.util

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.flowWithLifecycle

import kotlinx.coroutines.flow.Flow

/**
 * Remembers [flow] so that it is only collected while [lifecycleOwner] is at least STARTED.
 */
@Composable
fun <T> rememberFlow(
    flow: Flow<T>,
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current
): Flow<T> {
    // Keyed on both inputs so recomposition reuses the wrapped flow; without remember, every
    // recomposition would build a new flow and restart collection.
    val lifecycleAwareFlow = remember(flow, lifecycleOwner) {
        flow.flowWithLifecycle(
            lifecycle = lifecycleOwner.lifecycle,
            minActiveState = Lifecycle.State.STARTED
        )
    }
    return lifecycleAwareFlow
}

/**
 * Lightly scales down the component when pressed
 */
fun Modifier.scaleDownOnPress(scale: Float = 0.95f) = this.composed {
    // Survives recomposition and also serves as the pointerInput key, so each change restarts the
    // gesture loop in its other branch.
    val pressState = remember { mutableStateOf(PressState.Idle) }

    val scaleAnim by animateFloatAsState(
        targetValue = if (pressState.value == PressState.Pressed) scale else 1f,
        label = "button animation",
        finishedListener = null
    )

    this
        .graphicsLayer {
            scaleX = scaleAnim
            scaleY = scaleAnim
        }
        // Restarts on every state change: while idle it waits for a down,
        // while pressed it waits for the release or cancellation.
        .pointerInput(pressState.value) {
            awaitPointerEventScope {
                when {
                    pressState.value != PressState.Pressed -> {
                        // Registers the press even when a child such as a clickable has already
                        // consumed the down.
                        awaitFirstDown(requireUnconsumed = false)
                        pressState.value = PressState.Pressed
                    }
                    else -> { // press and held
                        // Returns on release or cancellation alike, so the scale always goes back
                        // to 1f.
                        waitForUpOrCancellation()
                        pressState.value = PressState.Idle
                    }
                }
            }
        }
}

private enum class PressState { Idle, Pressed }
