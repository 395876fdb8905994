/*
 * Tests how MagazinePickerViewModel orders, searches and filters the user's own magazines and
 * contributed ones, both supplied through lambdas from fixed lists. titles() calls
 * updateAndGetMagazines under runBlocking and keeps only the titles. After changeMagazineSortType,
 * a new view model on the same SharedPreferences starts with the chosen order.
 */
package com.flipboard.flip

import androidx.test.core.app.ApplicationProvider
import flipboard.model.Magazine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MagazinePickerViewModelTest {
    private fun magazine(id: String, title: String, created: Long, updated: Long) = Magazine().apply {
        remoteid = id; this.title = title; createdTime = created; lastUpdatedTime = updated
    }

    /**
     * Each entry's created and updated times are m1 (1, 0), m2 (2, 5) and c1 (3, 4).
     */
    private val mine = listOf(magazine("m1", "Travel", 1, 0), magazine("m2", "art", 2, 5))
    private val contributed = listOf(magazine("c1", "Cooking", 3, 4))
    private val prefs = ApplicationProvider.getApplicationContext<android.content.Context>().getSharedPreferences("test", 0)
    private val picker = MagazinePickerViewModel({ mine }, { contributed }, prefs)

    private fun titles() = runBlocking { picker.updateAndGetMagazines().map { it.title } }

    @Test
    fun magazinesAreSortedByTheChosenOrder() {
        // By default, own magazines come first in their given order, followed by contributed ones.
        assertEquals(listOf("Travel", "art", "Cooking"), titles())
        picker.magazineSortType = MagazinePickerViewModel.MagazineSortType.MOST_RECENT
        // MOST_RECENT orders by last update, newest first: art 5, Cooking 4, Travel 0. Ordering by
        // creation time would put Cooking first.
        assertEquals(listOf("art", "Cooking", "Travel"), titles())
        picker.magazineSortType = MagazinePickerViewModel.MagazineSortType.A_TO_Z
        // "art" comes last in A_TO_Z, so the comparison is case-sensitive: uppercase C and T sort
        // before lowercase a.
        assertEquals(listOf("Cooking", "Travel", "art"), titles())
        picker.changeMagazineSortType(MagazinePickerViewModel.MagazineSortType.Z_TO_A)
        // Z_TO_A gives the exact reverse of A_TO_Z.
        assertEquals(listOf("art", "Travel", "Cooking"), titles())
        assertEquals(MagazinePickerViewModel.MagazineSortType.Z_TO_A, MagazinePickerViewModel({ mine }, { contributed }, prefs).magazineSortType)
    }

    @Test
    fun searchKeepsMatchingTitlesAndLeavesOutTheChosenMagazine() {
        picker.searchText = "T"
        // "T" also matches the lowercase t in "art", so search ignores case; "Cooking" has no t
        // and is left out.
        assertEquals(listOf("Travel", "art"), titles())
        picker.selectMagazine("m1")
        // The selected magazine m1 is dropped from the list even though it matches the search.
        assertEquals(listOf("art"), titles())
    }
}
