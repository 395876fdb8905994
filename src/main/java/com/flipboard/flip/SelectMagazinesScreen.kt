/*
 * Renders a full-screen picker for choosing magazines to flip an item into, with a caption row, a
 * searchable and sortable magazine list and a create-magazine row. SelectMagazinesScreen holds no
 * magazine data of its own: the sort type, the selected ids and the list are all passed in, the
 * list is drawn in the order given and is not filtered here, and every user action goes back out
 * through a callback. Local state is limited to the query text in SelectMagazinesScreen, the sort
 * menu's open flag in MagazineList and a LazyListState shared between the list and SearchBar. An
 * edit travels from SearchBar through MagazineList up to SelectMagazinesScreen, which forwards it
 * to onUpdateMagazineQuery and then stores it, so the field redraws with the new text.
 */
package com.flipboard.flip

import android.annotation.SuppressLint
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import avatar.Avatar
import coil.compose.AsyncImage
import flipboard.core.R
import flipboard.model.Magazine
import kotlinx.coroutines.launch
import mentions.MentionsString
import app.mentions.TextWithMentions
import ui.button.FLIconButtonRes
import ui.button.FLIconButtonVector
import ui.theme.FLTextStyles
import ui.util.TimeFormatter
import com.flipboard.ui.core.R as UiR

/**
 * Shared by the placeholder thumbnail and the create-magazine tile, so each tile's border,
 * background and clip use the same rounding.
 */
private val cornerRadius = 8.dp

/**
 * Maps each sort type to its localized label. The same function feeds both the header title and
 * every dropdown entry, so the two always use the same wording. Because the when is returned as an
 * expression over an enum, it must be exhaustive, so a new sort type without a label fails to
 * compile.
 */
@Composable
private fun getMagazineSortTypeDisplayText(sortType: MagazinePickerViewModel.MagazineSortType): String {
    return when (sortType) {
        MagazinePickerViewModel.MagazineSortType.MY_ORDER -> stringResource(R.string.sort_toc_tiles_by_my_order)
        MagazinePickerViewModel.MagazineSortType.MOST_RECENT -> stringResource(R.string.sort_option_most_recent)
        MagazinePickerViewModel.MagazineSortType.A_TO_Z -> stringResource(R.string.sort_option_alphabetical_a_to_z)
        MagazinePickerViewModel.MagazineSortType.Z_TO_A -> stringResource(R.string.sort_option_alphabetical_z_to_a)
    }
}

/**
 * Stacks the top bar, the caption row and the magazine list in one column. Selection is owned by
 * the caller: tapping a magazine only calls onMagazineSelected, and its checkbox changes only when
 * a new selectedMagazineIds arrives.
 */
@Composable
fun SelectMagazinesScreen(
    currentMagazineSortType: MagazinePickerViewModel.MagazineSortType,
    selectedMagazineIds: List<String>,
    allMagazines: List<Magazine>,
    userName: String,
    userImageUrl: String?,
    mentionsString: MentionsString,
    onUpdateMagazineQuery: (String) -> Unit,
    onUpdateMagazineSortType: (MagazinePickerViewModel.MagazineSortType) -> Unit,
    onMagazineSelected: (Magazine) -> Unit,
    onNewMagazineClicked: () -> Unit,
    onAddCaptionClicked: () -> Unit,
    onClearCaptionClicked: () -> Unit,
    onCloseClicked: () -> Unit
) {

    // Kept with remember rather than rememberSaveable, so it survives recomposition but starts
    // empty again after a configuration change.
    var searchQuery by remember {
        mutableStateOf("")
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = UiR.color.surface_secondary)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Created at this level so that one state object both drives the LazyColumn and lets
        // SearchBar's clear button scroll it back to the top.
        val listState = rememberLazyListState()

        TopBar(onCloseClicked)

        AddCaptionButton(mentionsString, userName, userImageUrl,
            onClick = onAddCaptionClicked,
            onClear = onClearCaptionClicked
        )

        // MagazineList uses the ColumnScope receiver to take weight(1f), which gives it all the
        // height left under the top bar and the caption row. Each query is sent to the caller
        // first and then stored. Clearing the field sends an empty string down the same path.
        MagazineList(
            searchQuery = searchQuery,
            currentMagazineSortType = currentMagazineSortType,
            selectedMagazineIds = selectedMagazineIds,
            allMagazines = allMagazines,
            listState = listState,
            onQueryChange = { queryString ->
                onUpdateMagazineQuery(queryString)
                searchQuery = queryString
            },
            onSortTypeSelected = onUpdateMagazineSortType,
            onMagazineSelected = onMagazineSelected,
            onNewMagazineClicked = onNewMagazineClicked
        )
    }
}

@SuppressLint("MissingPermission")
@Composable
private fun TopBar(onCloseClicked: () -> Unit) {
    // The title takes weight(1f), so it fills the width left beside the close icon and stays
    // aligned to the start.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        FLIconButtonVector(
            imageVector = Icons.Outlined.Close,
            onClick = {
                onCloseClicked()
            },
            tintColor = colorResource(id = UiR.color.text_primary)
        )
        // Kotlin's uppercase() does not depend on locale, so the title is uppercased the same way
        // whatever the device language.
        Text(
            text = stringResource(R.string.action_sheet_flip_item_into_magazine).uppercase(),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            color = colorResource(id = UiR.color.text_primary),
            style = FLTextStyles.Title.medium
        )
    }
}

@Composable
private fun AddCaptionButton(
    text: MentionsString,
    userName: String,
    imageUrl: String?,
    onClick: () -> Unit,
    onClear: () -> Unit
) {
  // With no caption yet, the placeholder string is wrapped in a MentionsString so that one
  // TextWithMentions call covers both cases. The clear button below checks the original text
  // instead, so it stays hidden while the placeholder is showing.
  val mentionsString = if (text.text.isEmpty()) {
    MentionsString(stringResource(R.string.flip_compose_caption_placeholder_with_image_text))
  } else {
    text
  }

  // One shape serves the border, the clip and the Surface. Because clip comes before clickable,
  // the press ripple is clipped to the same 40dp rounding as the outline.
  val shape = RoundedCornerShape(40.dp)
  Surface(
    modifier = Modifier
      .fillMaxWidth()
      .wrapContentHeight()
      .padding(horizontal = 12.dp)
      .border(2.dp, colorResource(id = UiR.color.border_stroke), shape)
      .clip(shape)
      .clickable { onClick() },
    shape = shape,
    color = colorResource(id = UiR.color.surface_primary),
    elevation = 0.dp
  ) {
    // The row aligns its children to the top, so the 40dp avatar sits at the top edge. The text
    // overrides this with align(CenterVertically).
    Row(modifier = Modifier
      .padding(12.dp), verticalAlignment = Alignment.Top) {

      Avatar(40.dp, userName, imageUrl)
      Spacer(modifier = Modifier.size(8.dp))
      // maxLines = 1 keeps the row one line tall for long captions. Mention taps are ignored, and
      // onSelect is routed to the same onClick as a tap on the row.
      TextWithMentions(
        modifier = Modifier
          .align(Alignment.CenterVertically)
          .weight(1f),
        mentionsString = mentionsString,
        onMentionSelected = { },
        textStyle = FLTextStyles.Body.small,
        maxLines = 1,
        onSelect = {
          onClick()
        }
      )
      Spacer(modifier = Modifier.size(8.dp))
      AnimatedVisibility(visible = text.text.isNotEmpty()) {
        FLIconButtonVector(
          imageVector = Icons.Outlined.Close,
          onClick = onClear,
          tintColor = colorResource(id = UiR.color.text_primary)
        )
      }
    }
  }
}

/**
 * Builds the header, the search-and-sort row and the scrolling list. Each magazine is drawn as
 * checked when its remoteid is in selectedMagazineIds. Search results and sort order both depend
 * on the caller responding to onQueryChange and onSortTypeSelected with a new allMagazines.
 */
@Composable
private fun ColumnScope.MagazineList(
    searchQuery: String,
    currentMagazineSortType: MagazinePickerViewModel.MagazineSortType,
    selectedMagazineIds: List<String>,
    allMagazines: List<Magazine>,
    listState: LazyListState,
    onQueryChange: ((query: String) -> Unit),
    onSortTypeSelected: (MagazinePickerViewModel.MagazineSortType) -> Unit,
    onMagazineSelected: (Magazine) -> Unit,
    onNewMagazineClicked: () -> Unit
) {
    // True exactly when the query is empty. It controls the create-magazine row and the extra
    // keyed item below.
    val externalLink = searchQuery.isEmpty()
    // Toggled by the sort icon, and reset to false by a dismiss or by choosing an entry.
    var isMenuExpanded by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
        // The title joins the section name and the label for currentMagazineSortType, so it is
        // rebuilt whenever the sort type changes and always names the active sort.
        MagazineHeader(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .align(Alignment.Start),
            spacerModifier = Modifier
                .height(16.dp),
            title = stringResource(R.string.string_colon_string)
                .format(
                    stringResource(R.string.content_guide_magazine_list_my_magazines_section_title),
                    getMagazineSortTypeDisplayText(currentMagazineSortType)
                )
                .uppercase()
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // weight(1f) gives the field whatever width is left after the fixed parts: the 4dp
            // spacer, the 24dp sort box and the 16dp spacer, 44dp in all.
            SearchBar(
                modifier = Modifier.weight(1f),
                query = searchQuery,
                listState = listState,
                onValueChange = { value -> onQueryChange(value) },
                onClear = { onQueryChange("") }
            )

            Spacer(modifier = Modifier.width(4.dp))

            // The DropdownMenu shares this 24dp Box with the sort icon, so the popup is anchored
            // to the icon.
            Box(modifier = Modifier.size(24.dp)) {
                // Toggles rather than only opening, so a second tap on the icon closes an open
                // menu.
                FLIconButtonRes(
                    R.drawable.ic_sort,
                    { isMenuExpanded = !isMenuExpanded },
                    tintColor = colorResource(id = UiR.color.text_primary)
                )
                DropdownMenu(
                    expanded = isMenuExpanded,
                    onDismissRequest = { isMenuExpanded = false }
                ) {
                    // Adds one entry per enum value, in declaration order. The current type is not
                    // marked, and choosing it again still calls onSortTypeSelected before the menu
                    // closes.
                    MagazinePickerViewModel.MagazineSortType.entries.forEach { sortType ->
                        DropdownMenuItem(
                            onClick = {
                                onSortTypeSelected(sortType)
                                isMenuExpanded = false
                            }
                        ) {
                            Text(getMagazineSortTypeDisplayText(sortType))
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.width(16.dp))
        }
        // Uses the LazyListState passed in from the screen, so SearchBar's clear action can reset
        // this list's scroll position.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            verticalArrangement = Arrangement.Top
        ) {
            if (!externalLink && allMagazines.isEmpty()) {
                item(key = "empty_search") {
                }
            }
            item(key = "all_magazines_list") {
                // The create-magazine row appears only while no query is typed, because
                // externalLink is true exactly when the query is empty. It therefore always
                // receives searchQuery = true and gets the compact icon layout.
                if (externalLink) {
                    NewMagazineItem(
                        searchQuery = externalLink,
                        onClicked = onNewMagazineClicked
                    )
                }
                // All magazine rows sit inside the single all_magazines_list item, so they are
                // composed together instead of one lazy item per row. Membership is checked by
                // scanning selectedMagazineIds once for each magazine.
                allMagazines.forEach { magazine ->
                    MagazineItem(
                        isSelected = magazine.remoteid in selectedMagazineIds,
                        magazine = magazine,
                        onSelected = onMagazineSelected
                    )
                }
            }
        }
    }
}

/**
 * Always takes a fixed 56 by 69dp area, so rows line up whether or not a cover exists. A null or
 * empty URL gets a bordered placeholder with the ic_flip_logo_small icon; any other URL is loaded
 * asynchronously and center-cropped to fill that area.
 */
@Composable
private fun MagazineThumbnail(
    imageUrl: String?,
    title: String
) {
    if (imageUrl.isNullOrEmpty()) {
        Box(
            modifier = Modifier
                .width(56.dp)
                .height(69.dp)
                .border(
                    BorderStroke(2.dp, colorResource(id = R.color.translucent_black_12)),
                    RoundedCornerShape(cornerRadius)
                )
                .background(
                    colorResource(id = UiR.color.surface_primary_reverse),
                    RoundedCornerShape(cornerRadius)
                )
                .clip(RoundedCornerShape(cornerRadius)),
            contentAlignment = Alignment.Center
        ) {
            // align(BottomStart) overrides the Box's centered contentAlignment for this icon, and
            // the 10dp padding keeps it clear of the rounded corner.
            Icon(
                painter = painterResource(R.drawable.ic_flip_logo_small),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                tint = Color.White
            )
        }
    } else {
        // The title is used as the content description, while the placeholder icon above has an
        // empty one.
        AsyncImage(
            model = imageUrl,
            contentDescription = title,
            modifier = Modifier
                .width(56.dp)
                .height(69.dp)
                .clip(RoundedCornerShape(cornerRadius)),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop
        )
    }
}

// Magazine Items UI
@Composable
private fun MagazineItem(
    isSelected: Boolean,
    magazine: Magazine,
    showDate: Boolean = false,
    onSelected: (Magazine) -> Unit
) {
    // A tap on the row and a tap on the checkbox both call onSelected with this magazine, so the
    // caller decides how selection toggles. Since padding comes before clickable, the 12dp margin
    // lies outside the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(12.dp)
            .clickable { onSelected(magazine) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ImageView for magazine image
        MagazineThumbnail(magazine.imageURL, magazine.title)
        // weight(1f) gives the text all the width left between the thumbnail and the checkbox.
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f)
                .padding(horizontal = 15.dp),
        ) {
            Text(
                text = magazine.title.uppercase(),
                color = colorResource(id = UiR.color.text_primary),
                style = FLTextStyles.Title.regular
            )

            // MagazineList never passes showDate, so it stays false and createdTime is always
            // shown there. With true, lastUpdatedTime is used when it is positive; a value of 0,
            // for example, falls back to createdTime.
            val dateToShow = if (!showDate) {
                magazine.createdTime
            } else {
                if (magazine.lastUpdatedTime > 0L) magazine.lastUpdatedTime else magazine.createdTime
            }

            // The same flag picks the resource, so a creation time gets date_created_prefix and an
            // update time gets last_updated_format. The formatted timestamp is passed to it as the
            // format argument.
            Text(
                text = stringResource(
                    if (!showDate) R.string.date_created_prefix else R.string.last_updated_format,
                    TimeFormatter.formatTimestamp(dateToShow, LocalContext.current, false)
                ),
                color = colorResource(id = UiR.color.text_primary),
                style = FLTextStyles.Body.small
            )

            // A hidden magazine shows a small lock icon before the private label. A visible one
            // shows only the public label, in the same tertiary color and small body style.
            if (!magazine.isMagazineVisible) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = "",
                        modifier = Modifier.size(10.dp),
                        tint = colorResource(id = UiR.color.text_tertiary)
                    )
                    Spacer(modifier = Modifier.width(6.dp))

                    Text(
                        text = stringResource(R.string.magazine_private),
                        color = colorResource(id = UiR.color.text_tertiary),
                        style = FLTextStyles.Body.small
                    )
                }
            } else {
                Text(
                    text = stringResource(R.string.magazine_public),
                    color = colorResource(id = UiR.color.text_tertiary),
                    style = FLTextStyles.Body.small
                )
            }

        }

        // The checkbox appears only when showDate is false. Its onCheckedChange ignores the new
        // value and calls onSelected, so the checked state only comes back through isSelected.
        if (!showDate) {
            Checkbox(
                checked = isSelected,
                onCheckedChange = {
                    onSelected(magazine)
                },
                colors = CheckboxDefaults.colors(checkedColor = colorResource(id = R.color.brand_red))
            )
        }
    }
}

/**
 * Emits a spacer and then the title straight into the caller's layout, with no wrapper, so in
 * MagazineList the two stack inside that Column. The title is uppercased here whatever case it
 * arrives in.
 */
@Composable
private fun MagazineHeader(
    modifier: Modifier = Modifier,
    spacerModifier: Modifier = Modifier,
    title: String
) {
    Spacer(modifier = spacerModifier)

    Text(
        title.uppercase(),
        modifier = modifier,
        color = colorResource(id = UiR.color.text_tertiary),
        style = FLTextStyles.Label.medium
    )
}

/**
 * The whole row is clickable and calls onClicked. searchQuery picks the icon layout: false draws a
 * bordered white 56 by 96dp tile, and true draws a bare icon.
 */
@Composable
private fun NewMagazineItem(
    searchQuery: Boolean,
    onClicked: () -> Unit
) {

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(12.dp)
            .clickable { onClicked() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (!searchQuery) {
            Box(
                modifier = Modifier
                    .width(56.dp)
                    .height(96.dp)
                    .border(
                        BorderStroke(2.dp, colorResource(id = R.color.translucent_black_12)),
                        RoundedCornerShape(cornerRadius)
                    )
                    .background(colorResource(id = R.color.white), RoundedCornerShape(cornerRadius))
                    .clip(RoundedCornerShape(cornerRadius)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(R.drawable.create_new_magazine),
                    contentDescription = "",
                    modifier = Modifier.padding(14.dp),
                    tint = colorResource(id = R.color.gray_medium)
                )
            }
        } else {
            // Takes the same 56 by 69dp space as MagazineThumbnail, so the text column starts at
            // the same offset as in the magazine rows.
            Icon(
                painter = painterResource(R.drawable.create_new_magazine),
                contentDescription = "",
                modifier = Modifier
                    .width(56.dp)
                    .height(69.dp),
                tint = colorResource(id = UiR.color.text_primary)
            )
        }
        // Uses the same weight and 15dp horizontal padding as MagazineItem's text column, so the
        // titles of both row types line up.
        Column(modifier = Modifier
            .wrapContentHeight()
            .weight(1f)
            .padding(horizontal = 15.dp)) {

            Text(
                text = stringResource(R.string.create_magazine_title).uppercase(),
                color = colorResource(id = UiR.color.text_primary),
                style = FLTextStyles.Title.regular
            )

            Text(
                text = stringResource(R.string.create_new_magazine),
                color = colorResource(id = UiR.color.text_primary),
                style = FLTextStyles.Body.small
            )

        }
    }
}


/**
 * Holds no text state of its own: the field shows query and passes each edit straight to
 * onValueChange. A hardware Enter key and the keyboard's search action both only clear focus;
 * neither starts a search, because results already follow each edit.
 */
@Composable
private fun SearchBar(
    modifier: Modifier = Modifier,
    query: String,
    listState: LazyListState,
    onValueChange: (String) -> Unit,
    onClear: () -> Unit
) {
    val focusManager = LocalFocusManager.current
    // The scope belongs to this composable, so a scroll still pending when SearchBar leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()


    TextField(
        value = query,
        onValueChange = onValueChange,
        modifier = modifier
            .wrapContentHeight()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .onKeyEvent { event ->
                if (event.nativeKeyEvent.keyCode == 66) { // KEYCODE_ENTER
                    // Returning true consumes the Enter key event. Other keys return false and
                    // reach the text field as usual.
                    focusManager.clearFocus()
                    true
                } else false
            },
        textStyle = TextStyle(
            fontSize = 14.sp,
            lineHeight = 20.sp
        ),
        placeholder = { Text(stringResource(R.string.search_hint)) },
        leadingIcon = { Icon(imageVector = Icons.Filled.Search, contentDescription = null) },
        trailingIcon = {
            AnimatedVisibility(visible = query.isNotEmpty()) {
                // Sends an empty query up through onClear, then jumps the shared list to item 0.
                // scrollToItem is a suspending call, so it runs in the remembered scope, and it
                // moves there without animation.
                FLIconButtonVector(
                    imageVector = Icons.Outlined.Close,
                    onClick = {
                        onClear()
                        scope.launch { listState.scrollToItem(0) }
                    },
                    tintColor = colorResource(id = UiR.color.text_primary)
                )
            }
        },
        keyboardOptions = KeyboardOptions(
            autoCorrect = false,
            imeAction = ImeAction.Search
        ),
        keyboardActions = KeyboardActions(
            onSearch = {
                focusManager.clearFocus()
            }
        ),
        singleLine = true,
        shape = RoundedCornerShape(50.dp),
        colors = TextFieldDefaults.textFieldColors(
            textColor = colorResource(id = UiR.color.surface_primary_reverse_emphasis),
            backgroundColor = colorResource(id = UiR.color.surface_tertiary),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            placeholderColor = colorResource(id = UiR.color.text_tertiary)
        )
    )
}
