/*
 * Runs the bottom-sheet flow that creates either a board built from chosen sources or a plain or
 * group magazine, and returns the new id to the caller. The `mode` property drives the flow. Its
 * index picks the ViewFlipper child, its `lastMode` says where to return, and its back listener is
 * registered with the activity. DefaultMode moves to SourcesMode, where the source picker is
 * appended as a flipper child, and then may move to PresenterMode, where a content sheet is
 * appended. The create button then sends SourcesMode to `createBoard` and MagazineMode or
 * GroupMode to `createMagazine`. Both report through `setResult` and then run the animated
 * `finish`.
 */
package flipboard.createMagazine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper
import analytics.CreateMagazineTracker
import analytics.logBoardCreate
import analytics.logMagazineCreate
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jakewharton.rxbinding4.widget.textChanges
import dialogs.AlertDialogFragment
import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.createMagazine.CreateCustomMagazineActivity.Mode.DefaultMode
import flipboard.createMagazine.CreateCustomMagazineActivity.Mode.GroupMode
import flipboard.createMagazine.CreateCustomMagazineActivity.Mode.MagazineMode
import flipboard.createMagazine.CreateCustomMagazineActivity.Mode.PresenterMode
import flipboard.createMagazine.CreateCustomMagazineActivity.Mode.SourcesMode
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.bindView
import flipboard.io.addSectionToHome
import flipboard.service.BoardRequest
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateException
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.SectionTopicRequest
import flipboard.service.User
import rxutil.LoggingSingleObserver
import sheets.ContentSheet
import sourcepicker.SourcePresenter

class CreateCustomMagazineActivity : FlipboardActivity() {

    private val contentSheetView by bindView<View>(R.id.create_magazine_content)
    private val spaceView by bindView<View>(R.id.create_magazine_space)
    private val titleView by bindView<FLEditText>(R.id.create_magazine_title)
    private val descriptionView by bindView<FLEditText>(R.id.create_magazine_description)
    private val createButton by bindView<IconButton>(R.id.create_magazine_button)
    private val privacyTextView by bindView<TextView>(R.id.create_magazine_privacy_text)
    private val privacyToggle by bindView<SwitchCompat>(R.id.create_magazine_privacy_toggle)
    private val modeTextView by bindView<TextView>(R.id.create_magazine_mode_text)
    private val viewFlipper by bindView<ViewFlipper>(R.id.create_magazine_view_flipper)
    /**
     * These fields are copied from the launch intent in onCreate, using the same keys that
     * Launcher.launch writes.
     */
    private var addToHome = false
    private var navFrom: String? = null
    private var rootTopicId: String? = null
    private var title: String? = null
    private var sectionId: String? = null
    /**
     * Holds the content sheet view only while PresenterMode is shown, so restorePreviousMode can
     * remove it from the flipper.
     */
    private var presenterView: View? = null

    /**
     * Sets mode and handles back button presses
     */
    var mode: Mode = DefaultMode()
        set(value) {
            // The old back listener is removed only when moving to an equal or lower index. Going
            // from SourcesMode (1) to PresenterMode (2) keeps the sources listener registered.
            // Returning from 2 to 1 removes the presenter's listener, and the sources listener is
            // added again further down.
            if (field.index >= value.index) field.onBackPressedListener?.also(this::removeOnBackPressedListener)
            // Only DefaultMode counts as public here. It hides the privacy toggle, while every
            // other mode shows the toggle with the "make private" label.
            val isPublicMode = value is DefaultMode
            if (isPublicMode) {
                privacyTextView.setText(R.string.magazine_private)
            } else {
                privacyTextView.setText(R.string.make_magazine_private_label)
            }
            // The initial DefaultMode() assigned at declaration does not run this setter, so no
            // view is touched until onCreate assigns a mode after setContentView.
            field = value
            // DefaultMode, MagazineMode and GroupMode all show child 0. SourcesMode shows child 1
            // and PresenterMode shows child 2, so those views must already have been appended to
            // the flipper before the mode is set.
            viewFlipper.displayedChild = value.index
            value.onBackPressedListener?.also(this::addOnBackPressedListener)
            privacyToggle.visibility = if (isPublicMode) View.INVISIBLE else View.VISIBLE
            // SourcesMode and PresenterMode fall through to the else branch, so they show the same
            // title as MagazineMode.
            modeTextView.setText(when {
                isPublicMode -> R.string.make_a_magazine_for_specific_sources_title
                value is GroupMode -> R.string.make_a_magazine_for_sharing_in_group_title
                else -> R.string.make_a_magazine_for_collecting_title
            })
        }
    /**
     * Ids of the sources picked in the SourcePresenter. The list is replaced on each selection
     * change, sent to createBoard, and checked when the picker comes back from the content sheet.
     */
    private var sources = emptyList<String>()
    override fun getScreenName(): String {
        return "create_custom_magazine"
    }

    override fun finish() {
        // Child 0 is the form itself, so only the content sheet slides away; on any later child
        // the whole flipper slides.
        val view = if (viewFlipper.displayedChild == 0) contentSheetView else viewFlipper
        // Moving by the view height plus the button height puts the view fully below the screen.
        // The real finish runs only when the animation ends, and the zero transition stops the
        // system from animating a second time.
        view.animate().translationY(
            view.height.toFloat() + createButton.height
        ).setInterpolator(DecelerateInterpolator()).setDuration(300L).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super@CreateCustomMagazineActivity.finish()
                overridePendingTransition(
                    0, 0
                )
            }
        })
        // The button slides out alongside the sheet, using the same interpolator and duration.
        createButton.animate().translationY(createButton.height.toFloat()).setInterpolator(DecelerateInterpolator()).setDuration(300L)
    }

    override fun onBackPressed() {
        // The system back press asks before discarding typed text rather than closing at once.
        confirmDiscardAndFinish()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.create_magazine_flow)
        val intent = intent
        addToHome = intent.getBooleanExtra("add_to_home", false)
        navFrom = intent.getStringExtra("extra_nav_from")
        rootTopicId = intent.getStringExtra("rootTopicId")
        title = intent.getStringExtra("title")
        sectionId = intent.getStringExtra("extra_section_id")
        val prefilledTitle = intent.getStringExtra("extra_prefill_title")
        // This is null when no visibility extra was sent. Otherwise it is true only when the extra
        // equals the private key.
        val prefilledPrivate = intent.getStringExtra("extra_prefill_magazine_visibility")?.let { it == MagazineVisibility.privateMagazine.key }
        val magazineTypeValue = intent.getIntExtra("magazine_type", 0)
        // Board (0) and any unknown key both fall to DefaultMode, the source-based board flow.
        mode = when (magazineTypeValue) {
            MagazineType.Magazine.key -> MagazineMode()
            MagazineType.GroupMagazine.key -> GroupMode()
            else -> DefaultMode()
        }
        // An explicit prefill wins. Without one, group magazines start private and all others
        // start public.
        privacyToggle.isChecked = prefilledPrivate ?: (mode is GroupMode)

        spaceView.setOnClickListener {
            confirmDiscardAndFinish()
        }
        // textChanges emits the current text on subscription, so the button colour is set right
        // away. distinctUntilChanged then reacts only when the title switches between blank and
        // non-blank.
        titleView.textChanges().map {
            !it.isBlank()
        }.distinctUntilChanged().doOnNext {
            updateCreateButtonStyle(it)
            titleView.setError(null)
        }.subscribe()
        // Setting the prefilled title triggers the listener above, which brightens the button.
        prefilledTitle?.let {
            titleView.setText(prefilledTitle)
        }
        titleView.requestFocus()
        createButton.setText(if (mode is GroupMode) R.string.invite_contributors_short_button else R.string.next_button)
        createButton.setOnClickListener {
            // Every mode, including the picker and content sheet, refuses to go on while the title
            // is blank.
            if (titleView.text.toString().isBlank()) {
                titleView.requestFocus()
                titleView.setError(getString(R.string.name_your_magazine_error))
            } else {
                when (mode) {
                    is DefaultMode -> {
                        showSourcePicker()
                    }
                    is SourcesMode -> {
                        createBoard(titleView.text.toString(), descriptionView.text.toString(), sources)
                    }
                    // restore previous mode
                    is PresenterMode -> restorePreviousMode()

                    is MagazineMode, is GroupMode -> {
                        createMagazine()
                    }
                }
            }
        }
        // Posting waits for layout, so the heights used by animateViewsIn are already measured.
        contentSheetView.post { animateViewsIn() }
        CreateMagazineTracker.trackOpened(sectionId, rootTopicId, navFrom)
    }


    private fun updateCreateButtonStyle(enabled: Boolean) {
        // Only the colour changes; the button stays clickable and the click handler checks the
        // input itself.
        createButton.setTextColor(getColor(if (enabled) R.color.white else R.color.white_50))
    }


    private fun createBoard(title: String, description: String, sources: List<String>) {
        createButton.showProgress(getString(R.string.create_magazine_progress_text))
        val request = FlipboardManager.instance.flapClient.getFlapService()
            .createBoard(title, if (description.isBlank()) null else description, sources)
        // The new board's id is broadcast before the optional home add. first() or the !! throw
        // when the result list is empty or the id is null, and that error goes to doOnError like a
        // network failure.
        request.subscribeOnIo().flatMap { response ->
            User.EVENTS.send(
                BoardRequest(
                    FlipboardManager.instance.user,
                    response.results.first().remoteid!!
                )
            )
            if (addToHome)
                // When the board is added to home, the result of that call is mapped back to the
                // original response, so the steps after this see the same type on both branches.
                addSectionToHome(
                    response.results.first().let { Section(it.remoteid!!, it.feedType, it.title, it.service, null, false) }, "board_creation"
                ).map { response }
            else io.reactivex.rxjava3.core.Observable.just(response)
        }.observeOnMain().doFinally { createButton.hideProgress() }.doOnError { error ->
            logBoardCreate("bag_feed", 0, navFrom)
            // InvalidStateException, which may come from addSectionToHome, is shown as the
            // home-limit message; every other error gets the generic retry message.
            val errorMessageId = if (error is InvalidStateException) {
                R.string.home_maximum_number_error_message
            } else R.string.please_try_again_later
            AlertDialogFragment().apply {
                setTitle(R.string.compose_upload_failed_title)
                setMessage(errorMessageId)
                show(this@CreateCustomMagazineActivity, "error_creating_board")
            }
            error.printStackTrace()
        }.doOnNext { response ->
            val section = response.results[0]
            // logBoardCreate uses 1 for success and 0 for failure.
            logBoardCreate("bag_feed", 1, navFrom, section)
            val intent = Intent()
            intent.putExtra("magazine_id", section.remoteid)
            intent.putExtra("add_to_home", addToHome)
            setResult(RESULT_OK, intent)
            finish()
        }.subscribe(LoggingSingleObserver())
    }


    private fun createMagazine() {
        // The toggle can only be read here in MagazineMode or GroupMode, where it is visible.
        val isPrivate = if (privacyToggle.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        createButton.showProgress(getString(R.string.create_magazine_progress_text))
        // The description is trimmed, so an empty field is sent as an empty string rather than
        // null.
        val createMagazineRequest = FlipboardManager.instance.flapClient.getFlapService().createMagazine(
            titleView.text.toString(),
            descriptionView.text?.trim()?.toString(),
            isPrivate.key
        )
        // A response without a magazine is turned into an error and goes to the failure dialog.
        createMagazineRequest.subscribeOnIo().map { response ->
            response.magazine ?: throw IllegalArgumentException("Server sent a null magazine")
        }.flatMap { magazine ->
                FlipboardManager.instance.user.addMagazine(magazine)
                if (addToHome) {
                    return@flatMap addSectionToHome(
                        Section(
                            magazine.remoteid, "magazine", magazine.title, "flipboard",
                            null, magazine.magazineVisibility == MagazineVisibility.privateMagazine.key
                        ), "magazine_creation"
                    ).map { magazine }
                } else {
                    return@flatMap io.reactivex.rxjava3.core.Observable.just(magazine)
                }
            }.observeOnMain().doFinally { createButton.hideProgress() }.doOnError { error ->
                logMagazineCreate(isPrivate, 0, navFrom, null)
                AlertDialogFragment().apply {
                    setTitle(R.string.compose_upload_failed_title)
                    setMessage(R.string.please_try_again_later)
                    show(this@CreateCustomMagazineActivity, "error_creating_magazine")
                }
                error.printStackTrace()
            }.doOnNext { magazine ->
                if (mode is GroupMode) {
                    val user = FlipboardManager.instance.user
                    // An existing section is reused. Otherwise one is built whose private flag is
                    // the inverse of isMagazineVisible.
                    val section = user.getSectionById(magazine.remoteid)
                        ?: Section(
                            magazine.remoteid, magazine.feedType, magazine.title, magazine.service,
                            magazine.imageURL, !magazine.isMagazineVisible
                        )
                    // A topic request is sent only for a non-blank root topic, and it passes the
                    // caller's title extra, not the magazine title.
                    rootTopicId?.takeUnless { it.isBlank() }?.also { topicId ->
                        User.EVENTS
                            .send(SectionTopicRequest(
                                user,
                                section,
                                topicId,
                                title)
                            )
                    }
                }
                // The success log passes the description length, or null when there is no
                // description.
                logMagazineCreate(
                    isPrivate, 1, navFrom, magazine.description?.length,
                    magazine.remoteid, magazine.title
                )
                val intent = Intent()
                intent.putExtra("magazine_id", magazine.remoteid)
                intent.putExtra("add_to_home", addToHome)
                // The group flag is added only for group magazines, so callers can tell that case
                // apart from the same result code.
                if (mode is GroupMode) {
                    intent.putExtra("magazine_was_group", true)
                }
                setResult(RESULT_OK, intent)
                finish()
            }.subscribe(LoggingSingleObserver())
    }


    /**
     * This mirrors finish. Both views start off-screen below and slide to rest over 300 ms.
     */
    private fun animateViewsIn() {
        contentSheetView.translationY = contentSheetView.height.toFloat() + createButton.height
        contentSheetView.animate().translationY(0f).setInterpolator(DecelerateInterpolator()).setDuration(300L)
        createButton.translationY = createButton.height.toFloat()
        createButton.animate().translationY(0f).setInterpolator(DecelerateInterpolator()).setDuration(300L)
    }


    /**
     * Shows a [SourcePresenter] view for selecting content sources.
     */
    private fun showSourcePicker() {
        // The first callback receives the full current selection each time. The button brightens
        // only when the selection is not empty.
        val presenter = SourcePresenter(this, {
            updateCreateButtonStyle(it.isNotEmpty())
            sources = it.map { source -> source.id }
        }, showPresenter = { showPresenterView(it) })
        // The picker is appended to the flipper, and the SourcesMode index of 1 then selects that
        // child for display.
        viewFlipper.addView(presenter.view)
        // The fade animations are set before the mode change, because the setter's displayedChild
        // switch is what plays them.
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_out)
        // The back listener undoes this step: it removes the picker, restores the "next" label,
        // returns to DefaultMode and returns true. Moving from index 1 to 0 also unregisters this
        // listener.
        mode = SourcesMode(mode) {
            viewFlipper.inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_in)
            viewFlipper.outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_out)
            viewFlipper.removeView(presenter.view)
            // Change button text back to old text
            // after discarding source changes
            createButton.setText(R.string.next_button)
            updateCreateButtonStyle(true)
            mode = DefaultMode()
            true
        }
        createButton.setText(R.string.done_button)
        // "Done" stays dim until at least one source is picked.
        updateCreateButtonStyle(false)
        // The keyboard opened by the title field's focus is closed so it does not cover the
        // picker.
        getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(createButton.windowToken, 0)
    }

    private fun showDiscardDialog() {
        // Confirming runs the animated finish; cancelling only closes the dialog.
        MaterialAlertDialogBuilder(this).setTitle(R.string.magazine_editing_discard_changes_prompt)
            .setMessage(R.string.magazine_editing_discard_changes_message)
            .setPositiveButton(
                R.string.verify_email_data_loss_confirm_button
            ) { _, _ ->
                finish()
            }
            .setNegativeButton(R.string.cancel_button) { _, _ ->
            }.show()
    }

    /**
     * Confirms user wishes to discard changes if any, then finishes activity.
     */
    private fun confirmDiscardAndFinish() {
        // Don't show confirmation dialog if user has made no changes.
        if (!titleView.text.isNullOrBlank() || !descriptionView.text.isNullOrBlank()) {
            showDiscardDialog()
        } else {
            finish()
        }
    }

    /**
     * Showing the source presenter view
     */
    private fun showPresenterView(presenter: SourcePresenter) {
        // Choosing an item in the sheet adds it to the picker and returns to the picker at once.
        val sheet = ContentSheet(this, null, true) {
            presenter.addSource(it)
            restorePreviousMode()
        }
        // The sheet is appended after the picker, where PresenterMode's index of 2 selects it.
        presenterView = sheet.createView()
        viewFlipper.addView(presenterView)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        // The button is brightened because in this mode it works as a close action, whatever the
        // title check allows.
        updateCreateButtonStyle(true)
        // The current SourcesMode is saved as lastMode, and back returns to it through
        // restorePreviousMode.
        mode = PresenterMode(mode) {
            restorePreviousMode()
            true
        }
    }

    /**
     * Hide the presenter view and restore previous mode and setup
     */
    private fun restorePreviousMode() {
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        // The sheet view is dropped and its reference cleared, so a second call removes nothing.
        presenterView?.also(viewFlipper::removeView)
        presenterView = null
        (mode.lastMode)?.also { mode = it }
        // The picker's button colour is rebuilt from the current selection.
        updateCreateButtonStyle(sources.isNotEmpty())
    }

    /**
     * The private constructor means only the nested classes can be modes. `index` is the flipper
     * child to show, `lastMode` is the step to return to, and the listener handles back presses
     * while the mode is active.
     */
    abstract class Mode private constructor(
        val index: Int,
        val lastMode: Mode?,
        val onBackPressedListener: FlipboardActivity.OnBackPressedListener?
    ) {

        /**
         * These three modes share child 0 and have no back listener; only type checks in the
         * activity tell them apart.
         */
        class DefaultMode : Mode(0, null, null)
        class MagazineMode : Mode(0, null, null)
        class GroupMode : Mode(0, null, null)
        class PresenterMode(lastMode: Mode, onBackPressedListener: FlipboardActivity.OnBackPressedListener) :
            Mode(2, lastMode, onBackPressedListener)

        class SourcesMode(lastMode: Mode, onBackPressedListener: FlipboardActivity.OnBackPressedListener) :
            Mode(1, lastMode, onBackPressedListener)
    }

    /**
     * The key travels as the "magazine_type" extra; onCreate maps Board and unknown keys to
     * DefaultMode.
     */
    enum class MagazineType(val key: Int) {
        Board(0),
        Magazine(1),
        GroupMagazine(2)
    }

    companion object Launcher {
        /**
         * The launch writes every extra that onCreate reads, then starts the activity for a
         * result.
         */
        fun launch(
            activity: FlipboardActivity,
            type: MagazineType,
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String? = null,
            title: String? = null,
            sectionId: String? = null,
            prefillTitle: String? = null,
            prefillMagazineVisibility: MagazineVisibility? = MagazineVisibility.publicMagazine,
            listener: FlipboardActivity.ActivityResultListener? = null
        ) {
            val extras = Intent(activity, CreateCustomMagazineActivity::class.java)
            extras.putExtra("magazine_type", type.key)
            extras.putExtra("add_to_home", addToHome)
            extras.putExtra("extra_nav_from", navFrom)
            extras.putExtra("rootTopicId", rootTopicId)
            extras.putExtra("title", title)
            extras.putExtra("extra_section_id", sectionId)
            // A null prefill writes no extra, so onCreate falls back to its defaults. Visibility
            // defaults to public here, which makes the prefill false unless a caller passes
            // private.
            prefillTitle?.also { extras.putExtra("extra_prefill_title", it) }
            prefillMagazineVisibility?.also { extras.putExtra("extra_prefill_magazine_visibility", it.key) }
            activity.launchActivityForResult(extras, requestCode, listener)
            // The system transition is turned off because the new activity slides its own views
            // in.
            activity.overridePendingTransition(0, 0)
        }
    }
}
