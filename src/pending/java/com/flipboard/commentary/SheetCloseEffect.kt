package com.flipboard.commentary

import androidx.compose.ui.focus.FocusRequester

/**
 * Effect handler that requests focus on the given requester
 */
internal suspend fun sheetCloseEffect(sheet: FocusRequester) {
    // This only requests focus on the given requester and closes nothing itself.
    sheet.requestFocus()
}
