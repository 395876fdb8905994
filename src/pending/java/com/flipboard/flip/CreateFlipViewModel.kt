package com.flipboard.flip

import com.flipboard.data.models.Magazine
import com.flipboard.data.models.MentionLink
import flap.FlapServiceHelper
import flip.FlipLog
import flip.FlipTarget
import json.JsonProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.NetworkResult

@Suppress("LongParameterList")
class CreateFlipViewModel(
    private val flapService: FlapServiceHelper,
    private val userRepository: UserRepository,
) {

    /**
     * isImage picks the emitted state: ExistingStatus for images, ExistingArticle otherwise. Only
     * ExistingArticle uses title and url, and only ExistingStatus uses userId and type.
     */
    private suspend fun existingArticleSelected(
        isImage: Boolean,
        type: String,
        itemId: String,
        userId: String,
        caption: String,
        commentary: String,
        feedUrl: String,
        pubDate: String,
        timestamp: Long,
        title: String,
        url: String,
    ) =
        if (isImage) {
            composeState.emit(
                FlipStatus.ExistingStatus(
                    itemId,
                    userId,
                    type == "image",
                    caption,
                    commentary,
                    feedUrl,
                    section?.sectionId,
                    pubDate,
                    timestamp
                )
            )
        } else {
            composeState.emit(
                FlipStatus.ExistingArticle(
                    itemId,
                    title,
                    url,
                    caption,
                    commentary,
                    feedUrl,
                    section?.sectionId,
                    pubDate,
                    timestamp
                )
            )
        }

    /**
     * Looks up newMagazineId in the list returned by magazinesFn and flips into that one magazine,
     * so result ends with at most one entry.
     */
    private suspend fun CoroutineScope.flipItemIntoNewMagazine(
        item: FlipLog,
        magazinesFn: suspend () -> List<Magazine>,
        caption: String,
        commentary: String,
        newMagazineId: String,
        onSuccess: (String?, Throwable?) -> Unit,
    ) {

        var error: Throwable? = null
        val title = item.title
        // Each mention is sent as its own JSON string, and the count of these strings is what
        // reportFlip receives.
        val mentions = item.mentions.map {
            JsonProvider.json().encodeToString(
                MentionLink.serializer(),
                it
            )
        }
        val result = ArrayList<Magazine>()
        val allMagazines = magazinesFn()
        val newMagazine = allMagazines.find {
            it.id == newMagazineId
        }
        // When the id is absent, nothing is sent and the callback receives a null title with this
        // error.
        if (newMagazine === null) {
            error = NullPointerException("New magazine info was not found")
        } else {
            when (
                val resp = flapService.flip(
                    title,
                    caption,
                    newMagazine.sectionId,
                    commentary,
                    newMagazine.service,
                    userRepository.userId,
                    newMagazine.target,
                    mentions
                )
            ) {
                is NetworkResult.NetworkError -> {
                    error = resp.getError()
                }
                is NetworkResult.NetworkSuccess -> {
                    if (resp.data.success) {
                        result.add(newMagazine)
                    } else {
                        error = RuntimeException("Flap returned false")
                    }
                }
                else -> {}
            }
        }
        // Reporting and the callback run on the main dispatcher. reportFlip gets an empty list
        // when the flip failed, and onSuccess still receives the magazine title when error is set.
        launch(Dispatchers.Main) {
            reportFlip(result, title.isNotEmpty(), mentions.size)
            onSuccess(newMagazine?.title, error)
        }
        // This runs without waiting for the main-dispatched block above.
        submitting.value = false
    }

    /**
     * The value of url chooses the route. The Flipboard target flips into every id in magazineIds,
     * null sends nothing, and any other value is sent as the service name. error keeps only the
     * last failure, while result keeps every success.
     */
    private suspend fun CoroutineScope.onSubmitContentForFlip(
        item: FlipLog,
        caption: String,
        commentary: String,
        selectedMagazine: Magazine?,
        allMyMagazines: List<Magazine>,
        suggestedMagazines: List<Magazine>,
        onSuccess: (String?, Throwable?) -> Unit,
    ) {
        val mentions = item.mentions.map {
            JsonProvider.json().encodeToString(
                MentionLink.serializer(),
                it
            )
        }
        val title = item.title
        var error: Throwable? = null
        val result = ArrayList<Magazine>()
        val target = url
        when (target) {
            FlipTarget.flipboard.name -> {
                // Flipboard posting
                magazineIds.forEach { magazineId ->
                    val magazine: Magazine? = if (selectedMagazine?.id == magazineId) {
                        // selectedMagazine is checked first, then the user's own magazines, then
                        // the suggested ones. Ids found in none of these are skipped without an
                        // error.
                        selectedMagazine
                    } else {
                        allMyMagazines.find {
                            it.id == magazineId
                        } ?: suggestedMagazines.find {
                            it.id == magazineId
                        }
                    }

                    if (magazine != null) {
                        // Result types other than error and success change neither error nor
                        // result.
                        when (
                            val resp = flapService.flip(
                                title,
                                caption,
                                magazine.sectionId,
                                commentary,
                                magazine.service,
                                userRepository.userId,
                                magazine.target,
                                mentions
                            )
                        ) {
                            is NetworkResult.NetworkError -> {
                                error = resp.getError()
                            }
                            is NetworkResult.NetworkSuccess -> {
                                if (resp.data.success) {
                                    result.add(magazine)
                                } else {
                                    error = RuntimeException("Flap returned false")
                                }
                            }
                            else -> {}
                        }
                    }
                }
            }
            // With no flip and no error, the callback gets null for both arguments.
            null -> {
            }
            else -> {
                // Other targets flip with no section or magazine target, and result stays empty,
                // so the callback title is always null here.
                when (
                    val resp = flapService.flip(
                        title,
                        caption,
                        null,
                        commentary,
                        target,
                        userRepository.userId,
                        null,
                        mentions
                    )
                ) {
                    is NetworkResult.NetworkError -> {
                        error = resp.getError()
                    }
                    is NetworkResult.NetworkSuccess -> {
                        if (!resp.data.success) {
                            error = RuntimeException("Flap returned false")
                        }
                    }
                    else -> {}
                }
            }
        }

        launch(Dispatchers.Main) {
            // Only Flipboard flips are reported.
            if (target == FlipTarget.flipboard.name) {
                reportFlip(result, title.isNotEmpty(), mentions.size)
            }
            // This is the title of the first successful magazine in magazineIds order, and a set
            // error does not clear it.
            onSuccess(result.firstOrNull()?.title, error)
        }
        submitting.value = false
    }

}
