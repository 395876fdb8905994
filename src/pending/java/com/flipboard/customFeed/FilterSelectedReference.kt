/*
 * Forwards a filter and its new selected state unchanged to the view model's setFilterSelected,
 * which decides how to apply them.
 */
package com.flipboard.customFeed

class FilterSelectedReference(
    private val viewModel: CustomFeedViewModel
) : ((FilterSource, Boolean) -> Unit) {

    override fun invoke(filter: FilterSource, isSelected: Boolean) {
        onFilterSelected(filter, isSelected)
    }

    private fun onFilterSelected(filter: FilterSource, isSelected: Boolean) {
        viewModel.setFilterSelected(filter,isSelected)
    }
}
