package com.flipboard.flip

import androidx.compose.runtime.MutableState

// Dropdown item click: hands the bound option to the handler and closes the menu.
internal class SelectMagazineAction(
    private val onSelect: (MagazinePickerViewModel.MenuOption) -> Unit,
    private val magazine: MagazinePickerViewModel.MenuOption,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The handler runs before the menu closes, so it still sees the menu expanded; if it throws,
     * the menu stays open.
     */
    override fun invoke() {
        onSelect(magazine)
        updateSortMenuExpanded(expanded, false)
    }
}
