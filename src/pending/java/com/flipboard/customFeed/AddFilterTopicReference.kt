/*
 * Adapts the view model into a function value: invoking it with a filter type opens the
 * add-filter-topic screen for that type.
 */
package com.flipboard.customFeed

class AddFilterTopicReference(
    private val viewModel: CustomFeedViewModel
) : ((FilterType) -> Unit) {

    override fun invoke(type: FilterType) {
       onAddFilterTopic(type)
    }

    private fun onAddFilterTopic(type: FilterType) {
        viewModel.goToAddFilterTopicScreen(type)
    }
}
