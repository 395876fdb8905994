package sectionlist

import flipboard.service.Section

/** The list of the user's sections: how it is shown and ordered, kept by the screen that hosts it. */
class SectionListPresenter {
    interface State {
        var sectionTipShown: MutableMap<Section, Boolean>
        var sectionTitles: MutableMap<Section, String>
        var sortOrder: SortOrder
        var searchHint: CharSequence
        var viewMode: ViewMode
    }

    enum class SortOrder { ALL }

    enum class ViewMode { USER_DEFINED }
}
