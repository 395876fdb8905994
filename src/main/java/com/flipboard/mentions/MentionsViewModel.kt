package com.flipboard.mentions

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import mentions.Mention
import mention.ServiceType
import mentions.MentionsString
import app.mentions.MentionsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the mention editor state; initMentions must run first so the service flag and starting
 * text are set.
 */
class MentionsViewModel(
    private val mentionsRepository: MentionsRepository
) : ViewModel() {

    val textFieldValueState = mutableStateOf(TextFieldValue())

    private val mentionsList = MutableStateFlow<List<Mention>>(listOf())
    private var searchJob: Job? = null
    /**
     * Each read wraps the same state flow in a new buffer, so every collector sees the latest
     * candidate list.
     */
    val mentions: Flow<List<Mention>>
        get() = mentionsList.buffer()

    /**
     * updateMentions, select and remove are called on this instance without reassigning it, so the
     * state below is set to it again after each call, and tells its readers each time.
     */
    private var currentMentions = MentionsString()
    val mentionsStringState = mutableStateOf(currentMentions, neverEqualPolicy())

    var isFlipboardService: Boolean = true
        private set

    /**
     * Sets the mentions flags.
     * MUST call this before doing any other interaction with mentions.
     *
     * @param initialMentionsString The [MentionsString] to be initialized. Can be empty
     */
    fun initMentions(serviceId: String, initialMentionsString: MentionsString = MentionsString()) {
        // Any serviceId other than the flipboard service name turns this off.
        isFlipboardService = serviceId == ServiceType.flipboard.name
        currentMentions = initialMentionsString
        mentionsStringState.value = initialMentionsString
        // Cursor goes to the end, e.g. text "hi @ann" puts it at index 7.
        textFieldValueState.value = TextFieldValue(
            text = currentMentions.text,
            selection = TextRange(index = currentMentions.text.length)
        )
    }

    /**
     * Update mention list.
     * Should pass this into the [androidx.compose.foundation.text.BasicTextField] or
     * [androidx.compose.material.OutlinedTextField] onValueChange. Will recalculate mentions
     * in the text and emit changes to [mentions] flow to consumers. Consumers should call
     * [selectMention] to indicate which [Mention] the user selected.
     *
     * @param textFieldValue The [TextFieldValue] provided by onValueChange
     */
    fun onMentionInputTextUpdated(textFieldValue: TextFieldValue) {
        val selectionRange = textFieldValue.selection
        // First check to see if a replacement was made that broke a custom mention
        val brokenCustomMentionCursorStart = currentMentions.findMentionIndex(
            changedText = textFieldValue.text,
            selectionStart = selectionRange.start,
            selectionEnd = selectionRange.end
        )
        // A value of -1 means no custom mention was broken by this edit.
        if (brokenCustomMentionCursorStart > -1) {
            // If it was determined a broken mention occurred, we want to reset the text itself
            // to reset the mention, but still allow updates such as pre-composition if they
            // occur. However, will want to readjust the cursor to match the position we
            // determined when checking for broken mentions
            val currentComposition = this.textFieldValueState.value.composition
            // Guard against the possible length difference that can occur since composition
            // text is not sent until it is "committed"
            val endingSelection = if (brokenCustomMentionCursorStart > currentMentions.text.length) 0 else brokenCustomMentionCursorStart
            this.textFieldValueState.value = TextFieldValue(
                text = currentMentions.text,
                selection = TextRange(index = endingSelection),
                composition = currentComposition
            )
            mentionsStringState.value = currentMentions
        } else {
            currentMentions.updateMentions(
                changedText = textFieldValue.text,
                selectionStart = selectionRange.start,
                selectionEnd = selectionRange.end,
                isFlipboard = isFlipboardService
            )
            this.textFieldValueState.value = textFieldValue
            mentionsStringState.value = currentMentions
        }
        // Runs after the text update above, so searchText reflects this edit; non-searchable input
        // empties the candidate list.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            if (currentMentions.isSearchable()) {
                mentionsList.value = mentionsRepository.searchMentions(currentMentions.searchText)
            } else {
                mentionsList.value = listOf()
            }
        }
    }

    /**
     * Select or deselect a [Mention].
     * This will be called if the user clicked a mention candidate or
     * clicked an already selected mention to deselect it.
     *
     * @param mention The [Mention] being selected
     * @param isEditingCustom True if the current mention is custom, false otherwise.
     * False by default.
     */
    fun selectMention(mention: Mention, isEditingCustom: Boolean = false) {
        // Candidates are cleared first so the list closes as soon as a choice is made.
        searchJob?.cancel()
        mentionsList.value = listOf()
        val newCursorIndex = currentMentions.select(mention, isEditingCustom)
        // Guard against the possible length difference that can occur since composition
        // text is not sent until it is "committed"
        val currentComposition = this.textFieldValueState.value.composition
        this.textFieldValueState.value = TextFieldValue(
            text = currentMentions.text,
            selection = TextRange(index = newCursorIndex),
            composition = currentComposition
        )
        mentionsStringState.value = currentMentions
    }

    /**
     * Remove a [Mention]
     * This will be called if the user selected a chip to remove
     *
     * @param mention The [Mention] being removed
     */
    fun removeMention(mention: Mention) {
        currentMentions.remove(mention)
        // Always reset cursor to end of text
        this.textFieldValueState.value = TextFieldValue(
            text = currentMentions.text,
            selection = TextRange(index = currentMentions.text.length)
        )
        mentionsStringState.value = currentMentions
    }

    /**
     * Add the mention symbol to the end of the current text.
     */
    fun insertMentionSymbol() {
        val currentTextFieldValue = this.textFieldValueState.value
        // The symbol always goes at the end, but the selection only shifts by one: "hi" with
        // cursor 2 becomes "hi@" with cursor 3.
        val newTextString = currentTextFieldValue.text + "@"
        // The text should obviously increase by 1 (we are appending a symbol), so the cursor
        // should increase by 1, it should be at the end of the input after we add the symbol
        val newTextRange = TextRange(
            start = currentTextFieldValue.selection.start + 1,
            end = currentTextFieldValue.selection.end + 1
        )
        val newTextFieldValue = TextFieldValue(
            text = newTextString,
            selection = newTextRange,
            composition = currentTextFieldValue.composition
        )
        // Routed through the normal edit path so mention parsing and search run as for typed
        // input.
        onMentionInputTextUpdated(newTextFieldValue)
    }

    /** Closes the candidate list, leaving the text as it is. */
    fun dismissSuggestions() {
        searchJob?.cancel()
        mentionsList.value = listOf()
    }

    /**
     * Resets text, mentions and candidates together so no stale suggestion survives.
     */
    fun clear() {
        currentMentions = MentionsString()
        searchJob?.cancel()
        mentionsList.value = listOf()
        textFieldValueState.value = TextFieldValue()
        mentionsStringState.value = currentMentions
    }
}
