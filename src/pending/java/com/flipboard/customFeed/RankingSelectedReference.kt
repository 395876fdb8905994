/*
 * Passes a chosen board ranking straight to the view model's ranking handler, so the UI can take
 * it as a plain callback.
 */
package com.flipboard.customFeed

import com.flipboard.networking.flap.data.BoardRanking

class RankingSelectedReference(
    private val viewModel: CustomFeedViewModel
) : ((BoardRanking) -> Unit) {

    override fun invoke(ranking: BoardRanking) {
      onRankingSelected(ranking)
    }

    private fun onRankingSelected(ranking: BoardRanking) {
       viewModel.onRankingSelected(ranking)
    }
}
