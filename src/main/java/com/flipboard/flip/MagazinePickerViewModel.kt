/*
 * Builds the lists for a magazine picker from two supplier functions and publishes them through
 * state flows. Each selection, search or sort change calls processMagazineLists, which cancels any
 * earlier run, reads both suppliers on the IO dispatcher, and emits the results on the main
 * dispatcher. The selected magazine is taken out of both lists. The rest are filtered by title
 * when a search is set, then cut to a short recent list and sorted into one combined list.
 * updateAndGetMagazines does the same work inline in the caller's coroutine and returns the sorted
 * list. The sort type is saved in SharedPreferences by ordinal and read back at construction.
 */
package com.flipboard.flip

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import android.content.SharedPreferences
import flipboard.model.Magazine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The magazines to flip into: the user's own and those the user contributes to, searched and sorted. */
class MagazinePickerViewModel(
    private val myMagazinesLambda: () -> List<Magazine>,
    private val contributorMagazinesLambda: () -> List<Magazine>,
    private val userSharedPreferences: SharedPreferences
) : ViewModel() {

    /**
     * Read by the background job when it runs, so it must be set before processMagazineLists is
     * called.
     */
    var selectedMagazineId: String? = null
        private set

    var selectedMagazine: MutableStateFlow<Magazine?> = MutableStateFlow(null)
        private set
    var myMagazines: MutableStateFlow<List<Magazine>> = MutableStateFlow(emptyList())
        private set
    var contributorMagazines: MutableStateFlow<List<Magazine>> = MutableStateFlow(emptyList())
        private set
    var recentMagazines: MutableStateFlow<List<Magazine>> = MutableStateFlow(emptyList())
        private set
    var selectedMagazineIds: MutableStateFlow<List<String>> = MutableStateFlow(emptyList())
        private set
    /**
     * My magazines followed by contributor magazines, both without the selected one, ordered by
     * magazineSortType.
     */
    var sortedMagazines: MutableStateFlow<List<Magazine>> = MutableStateFlow(emptyList())
        private set

    private val isFiltering: MutableState<Boolean> = mutableStateOf(false)
    private val isSearchingState: MutableState<Boolean> = mutableStateOf(false)
    private val searchTextState: MutableState<String> = mutableStateOf("")
    /**
     * The stored ordinal indexes into MagazineSortType.values(); with nothing stored it defaults
     * to 0, which is MY_ORDER.
     */
    private val sortTypeState: MutableState<MagazineSortType> =
        mutableStateOf(MagazineSortType.values()[userSharedPreferences.getInt(SORT_TYPE_KEY, 0)])

    /**
     * Magazines whose remoteid equals this value are dropped from every list.
     */
    private var userId: String? = null

    /**
     * Holds the latest list computation so that a new request can cancel the one still running.
     */
    private var processJob: Job? = null

    var magazineSortType: MagazineSortType
        get() = sortTypeState.value
        set(value) {
            sortTypeState.value = value
        }

    var searchText: String
        get() = searchTextState.value
        set(value) {
            searchTextState.value = value
        }

    var isSearching: Boolean
        get() = isSearchingState.value
        set(value) {
            isSearchingState.value = value
        }

    fun selectMagazine(magazineId: String?) {
        selectedMagazineId = magazineId
        // A non-empty id turns searching on, and a null or empty id turns it off.
        isSearching = !magazineId.isNullOrEmpty()
        processMagazineLists(searchText)
        updateMagazineSelection(magazineId)
    }

    private fun processMagazineLists(search: String) {
        // Cancellation is cooperative, and withContext checks it on entry, so a cancelled run
        // stops before it emits stale lists.
        processJob?.cancel()
        processJob = viewModelScope.launch(Dispatchers.IO) {
            val allMyMagazines = myMagazinesLambda()
            val allContributorMagazines = contributorMagazinesLambda()
            // The selected magazine is looked up in my magazines first, so my magazine wins when
            // both lists hold the same remoteid.
            val selectedMagazine: Magazine? = allMyMagazines.find { it.remoteid == selectedMagazineId }
                ?: allContributorMagazines.find { it.remoteid == selectedMagazineId }

            val myMagazines: List<Magazine>
            val contributorMagazines: List<Magazine>

            if (search.isEmpty()) {
                myMagazines = allMyMagazines.filter { it.remoteid != selectedMagazine?.remoteid && it.remoteid != userId }
                contributorMagazines = allContributorMagazines.filter { it.remoteid != selectedMagazine?.remoteid && it.remoteid != userId }
            } else {
                myMagazines = allMyMagazines.filter { it.remoteid != selectedMagazine?.remoteid && it.remoteid != userId }
                    .filter { it.title.contains(searchText, ignoreCase = true) }
                contributorMagazines = allContributorMagazines.filter { it.remoteid != selectedMagazine?.remoteid && it.remoteid != userId }
                    .filter { it.title.contains(searchText, ignoreCase = true) }
            }

            // Up to four most recently updated magazines, only those updated within the last 14 days
            val recentMagazines: List<Magazine> = myMagazines
                .plus(contributorMagazines)
                .sortedByDescending { it.lastUpdatedTime }
                .take(4)
                .filter { it.lastUpdatedTime > System.currentTimeMillis() - (14 * 24 * 60 * 60 * 1000) }

            val sorted = sortMagazines(
                myMagazines.plus(contributorMagazines),
                magazineSortType
            )
            // All five flows are emitted together on the main dispatcher, so collectors see one
            // consistent update per run.
            withContext(Dispatchers.Main) {
                this@MagazinePickerViewModel.recentMagazines.emit(recentMagazines)
                this@MagazinePickerViewModel.sortedMagazines.emit(sorted)
                this@MagazinePickerViewModel.selectedMagazine.emit(selectedMagazine)
                this@MagazinePickerViewModel.myMagazines.emit(myMagazines)
                this@MagazinePickerViewModel.contributorMagazines.emit(contributorMagazines)
            }
        }
    }

    /**
     * This runs in the caller's coroutine rather than processJob, so a background run still in
     * flight may emit after it and overwrite these values.
     */
    suspend fun updateAndGetMagazines(): List<Magazine> {
        val allMyMagazines = myMagazinesLambda()
        val allContributorMagazines = contributorMagazinesLambda()
        val selectedMagazine: Magazine? = allMyMagazines.find { it.remoteid == selectedMagazineId }
            ?: allContributorMagazines.find { it.remoteid == selectedMagazineId }

        val myMagazines: List<Magazine>
        val contributorMagazines: List<Magazine>

        if (searchText.isEmpty()) {
            myMagazines = allMyMagazines.filter { it.remoteid != selectedMagazine?.remoteid && it.remoteid != userId }
            contributorMagazines = allContributorMagazines.filter { it.remoteid != selectedMagazine?.remoteid && it.remoteid != userId }
        } else {
            myMagazines = allMyMagazines.filter { it.remoteid != selectedMagazine?.remoteid && it.remoteid != userId }
                .filter { it.title.contains(searchText, ignoreCase = true) }
            contributorMagazines = allContributorMagazines.filter { it.remoteid != selectedMagazine?.remoteid && it.remoteid != userId }
                .filter { it.title.contains(searchText, ignoreCase = true) }
        }

        // Up to four most recently updated magazines, only those updated within the last 14 days
        val recentMagazines: List<Magazine> = myMagazines
            .plus(contributorMagazines)
            .sortedByDescending { it.lastUpdatedTime }
            .take(4)
            .filter { it.lastUpdatedTime > System.currentTimeMillis() - (14 * 24 * 60 * 60 * 1000) }

        // MutableStateFlow.emit does not suspend, so each flow holds its new value as soon as this
        // line returns.
        this@MagazinePickerViewModel.recentMagazines.emit(recentMagazines)
        val sortedMagazines = sortMagazines(
            myMagazines.plus(contributorMagazines),
            magazineSortType
        )
        this@MagazinePickerViewModel.sortedMagazines.emit(sortedMagazines)
        this@MagazinePickerViewModel.selectedMagazine.emit(selectedMagazine)
        this@MagazinePickerViewModel.myMagazines.emit(myMagazines)
        this@MagazinePickerViewModel.contributorMagazines.emit(contributorMagazines)
        return sortedMagazines
    }

    /**
     * Null or empty ids are ignored. A new id replaces the whole list, so selectedMagazineIds
     * holds one entry after a change; an id already present is re-emitted unchanged.
     */
    fun updateMagazineSelection(magazineId: String?) {
        if (magazineId.isNullOrEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            val magazineIds: MutableList<String> = selectedMagazineIds.value.toMutableList()
            if (!magazineIds.contains(magazineId)) {
                magazineIds.clear()
                magazineIds.add(magazineId)
            }
            // StateFlow skips values equal to the current one, so emitting an unchanged list does
            // not notify collectors.
            this@MagazinePickerViewModel.selectedMagazineIds.emit(magazineIds)
        }
    }

    fun changeMagazineSortType(newMagazineSortType: MagazineSortType) {
        // The sort type is set before processMagazineLists runs, because the job reads
        // magazineSortType.
        magazineSortType = newMagazineSortType
        processMagazineLists(searchText)
        // apply() writes in the background, and the constructor reads the stored ordinal back on
        // the next launch.
        userSharedPreferences.edit().putInt(
            SORT_TYPE_KEY,
            magazineSortType.ordinal
        ).apply()
    }

    fun updateSearch(search: String) {
        // A search of only spaces trims to "", which turns title filtering off.
        val trimmedSearch = search.trim()
        searchText = trimmedSearch
        processMagazineLists(searchText)
    }

    private fun sortMagazines(
        magazines: List<Magazine>,
        sortType: MagazineSortType
    ): List<Magazine> {
        var sortedList = magazines
        when (sortType) {
            MagazineSortType.MOST_RECENT -> sortedList = sortMostRecent(sortedList)
            // The order is kept as given: my magazines in supplier order, then contributor
            // magazines.
            MagazineSortType.MY_ORDER -> {}
            MagazineSortType.A_TO_Z -> sortedList = sortAtoZ(sortedList)
            MagazineSortType.Z_TO_A -> sortedList = sortZtoA(sortedList)
        }
        return sortedList
    }

    private fun sortAtoZ(magazines: List<Magazine>): List<Magazine> {
        // String comparison is case-sensitive, so "Zoo" sorts before "art".
        return magazines.sortedBy { it.title }
    }

    private fun sortMostRecent(magazines: List<Magazine>): List<Magazine> {
        return magazines.sortedByDescending {
            // If a magazine has never been updated, its creation time is used. For example,
            // lastUpdatedTime 0 and createdTime 500 sort it as 500.
            if (it.lastUpdatedTime > 0) it.lastUpdatedTime else it.createdTime
        }
    }

    private fun sortZtoA(magazines: List<Magazine>): List<Magazine> {
        return magazines.sortedByDescending { it.title }
    }

    companion object {
        /**
         * This key stores the ordinal of the chosen MagazineSortType.
         */
        private const val SORT_TYPE_KEY = "create_flip_magazine_sort_type"
    }

    /**
     * Saved choices are stored by ordinal, so reordering or inserting constants changes which type
     * a saved value means.
     */
    enum class MagazineSortType {
        MY_ORDER,
        MOST_RECENT,
        A_TO_Z,
        Z_TO_A
    }

}
