package com.flipboard.commentary

import androidx.compose.animation.core.KeyframesSpec

// Keyframes configuration with a 120 ms duration
internal val KeyframeConfig = fun KeyframesSpec.KeyframesSpecConfig<Float>.() {
    // Only the duration is set here, and no intermediate keyframes are added.
    durationMillis = 120
}
