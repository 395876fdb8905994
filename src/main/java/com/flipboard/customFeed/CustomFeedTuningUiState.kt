/*
 * Six screen phases: loading, failing or showing the filter data, then a feed update loading,
 * failing or completing.
 */
package com.flipboard.customFeed

sealed class CustomFeedTuningUiState {
    data object DataLoading: CustomFeedTuningUiState()
    data object DataError: CustomFeedTuningUiState()
    data object DataResults: CustomFeedTuningUiState()
    data object UpdateFeedLoading: CustomFeedTuningUiState()
    data object UpdateFeedError: CustomFeedTuningUiState()
    data object UpdateFeedComplete: CustomFeedTuningUiState()
}
