/*
 * Runs a full-screen Compose form for creating a magazine or editing an existing one. The form is
 * backed by a CreateMagazineViewModel that holds the title, description, privacy flag and routing
 * data. The companion builds launch intents, and createPresenter reads their extras into the view
 * model before any UI is drawn. ContentView then stacks TopBar, a weighted Content list and
 * BottomBar, all reading and writing that same view model. The check button hands the form to
 * uploadMagazine and, on success, returns the magazine id and the add-to-home flag to the caller
 * as an OK result, while leaving with text in either field goes through a discard confirmation
 * dialog.
 */
package ui.createmagazine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider

import avatar.Avatar

import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposePresenter
import com.flipboard.composeBridge.ComposePresenterType
import com.flipboard.composeBridge.getNavFromExtra
import com.flipboard.composeBridge.putNavFromExtra
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import flipboard.createMagazine.CreateMagazineViewModel
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import ui.button.FLIconButtonVector
import ui.setTitleText
import ui.theme.FLTextStyles
import ui.util.ComposeUtil

import usage.UsageTracker

/**
 * Build this through Launcher.createPresenter only: viewModel is lateinit and assigned there, so
 * calling ContentView on a directly constructed instance would throw
 * UninitializedPropertyAccessException on its first read.
 */
class CreateMagazinePresenter(private val activity: ComponentActivity) : ComposePresenter {
    /**
     * Null here means the presenter supplies no lifecycle observer to its host.
     */
    override val lifecycleObserver: Nothing?
        get() = null
    /**
     * Shared by every composable below; it comes from ViewModelProvider scoped to the activity, so
     * its values outlive configuration changes of that activity.
     */
    private lateinit var viewModel: CreateMagazineViewModel

    @Composable
    override fun ContentView() {
        // The middle column takes weight 1f, so both bars keep their natural height and the form
        // fills whatever space is left between them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = com.flipboard.ui.core.R.color.surface_secondary)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TopBar()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                Content()
            }
            BottomBar()
        }

        // Ask before leaving when there are unsaved edits.
        BackHandler(viewModel.title.text.isNotEmpty() || viewModel.description.text.isNotEmpty()) {
            // The handler is enabled only while either field has text; with both empty, back falls
            // through to the normal behaviour and finishes the activity. In edit mode the fields
            // start filled from the magazine, so back prompts even when nothing was changed.
            showDiscardDialog()
        }
    }

    @Composable
    private fun TopBar() {
        val context = LocalContext.current

        // isNotBlank here but isNotEmpty in the discard checks: a title of "   " counts as an edit
        // worth confirming, yet it keeps the check button disabled.
        val hasTitle = viewModel.title.text.isNotBlank()

        val isProcessing = viewModel.isProcessing

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Close uses the same test as the back handler. With nothing typed it finishes without
            // calling setResult, so the caller gets the activity's default RESULT_CANCELED rather
            // than RESULT_OK.
            FLIconButtonVector(
                imageVector = Icons.Outlined.Close,
                onClick = {
                    if (viewModel.title.text.isNotEmpty() || viewModel.description.text.isNotEmpty()) {
                        showDiscardDialog()
                    } else {
                        activity.finish()
                    }
                },
                enabled = !isProcessing,
                tintColor = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
            )

            // Both buttons are disabled while isProcessing is true, so the form cannot be closed
            // or submitted again during that time.
            FLIconButtonVector(
                imageVector = Icons.Filled.Check,
                tintColor = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                enabled = hasTitle && !isProcessing,
                onClick = {
                    viewModel.uploadMagazine { magazine, error ->
                        if (error != null) {
                            // The error is checked first: if both values are set, only the toast
                            // shows. If both are null, the callback does nothing and the screen
                            // stays open.
                            Toast.makeText(
                                context,
                                flipboard.core.R.string.compose_upload_failed_title,
                                Toast.LENGTH_LONG
                            ).show()
                        } else if (magazine != null) {
                            // The caller reads the id under KEY_MAGAZINE_ID and the flag under the
                            // literal "add_to_home". createIntent writes and createPresenter reads
                            // that same literal, so all three spellings must stay in step.
                            val data = Intent().apply {
                                putExtra(KEY_MAGAZINE_ID, magazine.remoteid)
                                putExtra("add_to_home", viewModel.addToHome)
                            }
                            activity.setResult(Activity.RESULT_OK, data)
                            activity.finish()
                        }
                    }
                }
            )
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    private fun Content() {
        // Holds the author name that the byline below uses as its format argument.
        val checkInStateAsync = viewModel.authorName

        val titleFocusRequester = remember { FocusRequester() }
        // Both requesters are remembered so they survive recomposition. The title requester gets
        // the initial focus, and the description requester is the target of both Next and Enter.
        val descriptionFocusRequester = remember { FocusRequester() }

        val keyboardController = LocalSoftwareKeyboardController.current

        LazyColumn(
            modifier = Modifier.fillMaxSize()
        ) {
            item(key = "nameInput") {
                // The field is controlled: it shows viewModel.title and changes only when
                // onValueChange writes back. Text, cursor and selection all live in the view
                // model's TextFieldValue.
                TextField(
                    value = viewModel.title,
                    onValueChange = { viewModel.title = it },
                    modifier = Modifier
                        .focusRequester(titleFocusRequester)
                        .onKeyEvent {
                            // Enter moves on to the description field.
                            if (it.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                                // Returning true consumes the key event so it goes no further; any
                                // other key returns false and reaches the field as usual.
                                descriptionFocusRequester.requestFocus()
                                true
                            } else {
                                false
                            }
                        },
                    textStyle = FLTextStyles.Title.large,
                    placeholder = {
                        Text(text = stringResource(id = flipboard.core.R.string.magazine_name_placeholder))
                    },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        autoCorrect = false,
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next,
                    ),
                    keyboardActions = KeyboardActions(onNext = { descriptionFocusRequester.requestFocus() }),
                    singleLine = true,
                    colors = TextFieldDefaults.textFieldColors(
                        textColor = colorResource(id = com.flipboard.ui.core.R.color.surface_primary_reverse_emphasis),
                        backgroundColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
            }

            item(key = "descriptionInput") {
                // Not single line, and capped at 20 visible lines. The IME shows Done, which, like
                // hardware Enter, only hides the keyboard and does not submit the form.
                TextField(
                    value = viewModel.description,
                    onValueChange = { viewModel.description = it },
                    modifier = Modifier
                        .focusRequester(descriptionFocusRequester)
                        .onKeyEvent {
                            // Enter closes the keyboard.
                            if (it.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                                // keyboardController can be null when no software keyboard
                                // controller is provided, so the call is made with ?. and then
                                // skipped.
                                keyboardController?.hide()
                                true
                            } else {
                                false
                            }
                        },
                    textStyle = FLTextStyles.Body.medium,
                    placeholder = {
                        Text(text = stringResource(id = flipboard.core.R.string.magazine_description_placeholder))
                    },
                    keyboardOptions = KeyboardOptions(
                        autoCorrect = false,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { keyboardController?.hide() }),
                    maxLines = 20,
                    colors = TextFieldDefaults.textFieldColors(
                        textColor = colorResource(id = com.flipboard.ui.core.R.color.surface_primary_reverse_emphasis),
                        backgroundColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
            }

            item(key = "userAvatar") {
                Row(modifier = Modifier.padding(horizontal = 16.dp)) {
                    Avatar(32.dp, viewModel.authorName, viewModel.authorAvatar)
                }
            }

            item(key = "byLine") {
                Spacer(modifier = Modifier.height(16.dp))
                Row(modifier = Modifier.padding(horizontal = 16.dp)) {
                    // Highlight the author name inside the byline.
                    Text(
                        text = ComposeUtil.applyColorToStringWithFormatArg(com.flipboard.ui.core.R.color.text_primary, flipboard.core.R.string.toc_magazine_byline, checkInStateAsync),
                        color = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
                        style = FLTextStyles.Body.small,
                    )
                }
            }
        }

        // The Unit key makes this run once when Content enters composition, not on every
        // recomposition. The field is a list item, made as the list is laid out, so focus waits
        // for that first frame.
        LaunchedEffect(Unit) {
            withFrameNanos { }
            titleFocusRequester.requestFocus()
        }
    }

    @Composable
    private fun BottomBar() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // Tapping anywhere on the row flips isPrivate, and the switch writes the same field,
            // so the label and the switch toggle one shared value.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.isPrivate = !viewModel.isPrivate },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(id = flipboard.core.R.string.magazine_private),
                    style = FLTextStyles.Body.regular,
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                )

                Switch(
                    checked = viewModel.isPrivate,
                    onCheckedChange = { viewModel.isPrivate = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colorResource(id = flipboard.core.R.color.brand_red),
                    ),
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            Divider(
                modifier = Modifier.fillMaxWidth(),
                thickness = 1.dp,
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = stringResource(id = flipboard.core.R.string.magazine_creation_hint),
                style = FLTextStyles.Body.small,
                color = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
            )
        }
    }

    /**
     * The dialog is built on the activity, not a Compose context. Confirm finishes without setting
     * a result, the same as closing an empty form. Cancel has an empty listener, so the dialog
     * just dismisses and the edits stay.
     */
    private fun showDiscardDialog() {
        MaterialAlertDialogBuilder(activity)
            .setTitleText(flipboard.core.R.string.magazine_editing_discard_changes_prompt)
            .setMessage(flipboard.core.R.string.magazine_editing_discard_changes_message)
            .setPositiveButton(flipboard.core.R.string.verify_email_data_loss_confirm_button) { _, _ ->
                activity.finish()
            }
            .setNegativeButton(flipboard.core.R.string.cancel_button) { _, _ -> }
            .show()
    }

    /**
     * Builds the two launch intents and the presenter; the private keys here are the contract
     * between the intent builders and createPresenter.
     */
    companion object Launcher {
        private const val KEY_MAGAZINE_ID = "magazine_id"
        private const val KEY_SECTION_ID = "section_id"
        private const val KEY_NAV_METHOD = "nav_method"

        /**
         * Order matters here. viewModel is assigned first because every later step writes to it,
         * and trackEnter runs last so it sees the navFrom, sectionId and navMethod just filled in.
         */
        fun createPresenter(
            activity: ComponentActivity,
            intent: Intent,
        ) = CreateMagazinePresenter(activity).apply {
            viewModel = ViewModelProvider(activity).get(CreateMagazineViewModel::class.java)
            viewModel.navFrom = intent.getNavFromExtra()
            val magazineId = intent.getStringExtra(KEY_MAGAZINE_ID)
            // The currentMagazine check stops a later createPresenter call that finds the same
            // view model from overwriting the user's edits with the stored magazine.
            if (magazineId != null && viewModel.currentMagazine == null) {
                val magazine = FlipboardManager.instance.user.getMagazine(magazineId)
                viewModel.currentMagazine = magazine
                // Placing the selection at the text length puts the cursor at the end: a title
                // "Recipes" gives TextRange(7).
                val title = magazine?.title.orEmpty()
                viewModel.title = TextFieldValue(title, TextRange(title.length))
                val description = magazine?.description.orEmpty()
                viewModel.description = TextFieldValue(description, TextRange(description.length))
                // Null visibility counts as hidden. If the id is not found, magazine is null, both
                // fields start empty and isPrivate becomes !false = true.
                viewModel.isPrivate = !(magazine?.isMagazineVisible ?: false)
            }
            // createIntent may pass a null sectionId. getStringExtra then returns null and this
            // block is skipped, leaving the view model's sectionId and section as they were.
            intent.getStringExtra(KEY_SECTION_ID)?.let { sectionId ->
                viewModel.sectionId = sectionId
                viewModel.section = FlipboardManager.instance.user.getSectionById(sectionId)
            }
            // The extra must be a UsageEvent.MethodEventData, or the cast throws
            // ClassCastException. Only createEditIntent sets it.
            intent.getSerializableExtra(KEY_NAV_METHOD)?.let {
                viewModel.navMethod = it as UsageEvent.MethodEventData
            }
            // A missing extra reads as false, which is the case for every edit intent.
            viewModel.addToHome = intent.getBooleanExtra("add_to_home", false)
            UsageTracker.trackEnter(viewModel.navFrom, viewModel.sectionId, viewModel.navMethod)
        }

        /**
         * Create mode: no magazine id is stored, so createPresenter skips the prefill. addToHome
         * travels through to the result intent on success.
         */
        fun createIntent(
            context: Context,
            addToHome: Boolean,
            navFrom: String,
            sectionId: String?,
        ) =
            ComposeBridgeActivity.createIntent(context, ComposePresenterType.MagazineCreateOrEdit).apply {
                putNavFromExtra(navFrom)
                putExtra("add_to_home", addToHome)
                putExtra(KEY_SECTION_ID, sectionId)
            }

        /**
         * Edit mode: the magazine id triggers the prefill in createPresenter, and the section id
         * comes from section.getRemoteId(). No "add_to_home" extra is written here.
         */
        fun createEditIntent(
            context: Context,
            section: Section,
            magazine: Magazine,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
        ) = ComposeBridgeActivity.createIntent(context, ComposePresenterType.MagazineCreateOrEdit).apply {
            putNavFromExtra(navFrom)
            putExtra(KEY_SECTION_ID, section.getRemoteId())
            putExtra(KEY_MAGAZINE_ID, magazine.remoteid)
            putExtra(KEY_NAV_METHOD, navMethod)
        }
    }
}
