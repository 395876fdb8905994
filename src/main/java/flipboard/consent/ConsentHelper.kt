/*
 * Drives the SourcePoint consent flow for CCPA and GDPR. A config built once at object
 * initialisation lists the campaigns to use. Each entry point, tryRetrieveConsentStatus for the
 * first message and showPrivacyManager for later changes, builds a fresh SpConsentLib bound to one
 * activity. The library calls back into the SpClient from createConsentClientFor, which shows the
 * returned view in a bottom sheet or dialog fragment and signals getConsentStringState subscribers
 * when consent is ready. Two shared flags, isLoading and isShowingPrivacyManager, block
 * overlapping loads; the callbacks and dismissals that end a flow reset them.
 */
package flipboard.consent

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.preference.PreferenceManager
import com.sourcepoint.cmplibrary.NativeMessageController
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.creation.config
import com.sourcepoint.cmplibrary.creation.delegate.spConsentLibLazy
import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.util.campaignApplies
import com.sourcepoint.cmplibrary.util.clearAllData
import com.sourcepoint.cmplibrary.util.userConsents
import config.ConsentRegion
import consentview.ConsentViewDialogFragment
import dialogs.DialogListener
import dialog.PrivacyDialogFragment
import extensions.nullIfEmpty
import flipboard.activities.FlipboardActivity
import flipboard.app.ErrorReporter
import flipboard.core.R
import flipboard.gui.SwipeDismissBottomSheetDialog
import flipboard.service.FlipboardManager
import flipboard.util.FlipLog
import rxutil.MessageRelay

/**
 * Holds process-wide state, so the two flags below are shared by every activity that starts a
 * consent flow.
 */
object ConsentHelper {
    private val logger = FlipLog.create("consent", false)

    /**
     * Receives a value in onConsentReady; subscribers use it as a cue to re-read the consent
     * getters rather than as the consent itself.
     */
    private val consentStringState = MessageRelay<String>()

    /**
     * Evaluated once, when the object is first used, so region and environment checks made later
     * do not change the campaigns or environment.
     */
    private val spConsentLib = config {
        accountId = 1142
        propertyId = if (FlipboardManager.instance.isBriefingPlus) {
            // Android Briefing (v7)
            29608
        } else {
            // Android Flipboard (v7)
            29607
        }
        propertyName = if (FlipboardManager.instance.isBriefingPlus) {
            "android.briefing.v7"
        } else {
            "android.flipboard.v7"
        }
        campaignsEnv = if (ConsentRegion.useStagingEnvironment()) {
            CampaignsEnv.STAGE
        } else {
            CampaignsEnv.PUBLIC
        }
        // Campaigns are added independently, so the config can hold CCPA, GDPR, both or neither
        // depending on ConsentRegion.
        if (ConsentRegion.isCcpaEnabled()) {
            +CampaignType.CCPA
        }
        if (ConsentRegion.isGdprEnabled()) {
            +CampaignType.GDPR
        }
    }

    /**
     * Set by tryRetrieveConsentStatus to reject a second message load until a callback, dialog
     * dismissal or activity destruction clears it.
     */
    private var isLoading = false
    /**
     * Set by showPrivacyManager to reject a second privacy manager until the same reset points
     * clear it.
     */
    private var isShowingPrivacyManager = false

    /**
     * Creates a library instance tied to one activity and its client; the lazy delegate is forced
     * by the return, so the client's init (and its progress dialog) runs before this returns.
     */
    private fun buildConsentLib(flipboardActivity: FlipboardActivity, allowDismissingDialog: Boolean): SpConsentLib {
        val consentLib by spConsentLibLazy {
            spConfig = spConsentLib
            // A uid of "0" is treated like no uid, so no authId is set for it.
            val flipboardAnonymousId = FlipboardManager.instance.user.uid?.takeUnless { it == "0" }
            flipboardAnonymousId?.let { authId = it }
            activity = flipboardActivity
            spClient = createConsentClientFor(flipboardActivity, allowDismissingDialog)
        }
        // Disposes the library with the activity and clears both flags, so a destroyed activity
        // mid-flow cannot leave later calls blocked.
        flipboardActivity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // Removed first so the observer runs once and does not keep the disposed library
                // reachable.
                owner.lifecycle.removeObserver(this)
                logger.d { "dispose SpConsentLib" }
                consentLib.dispose()
                isLoading = false
                isShowingPrivacyManager = false
            }
        })
        return consentLib
    }

    /**
     * allowDismissingDialog only reaches the bottom-sheet path; the dialog-fragment path is never
     * cancelable.
     */
    private fun createConsentClientFor(
        flipboardActivity: FlipboardActivity,
        allowDismissingDialog: Boolean
    ) = object : SpClient {
        // Whichever container onUIReady created, kept so onUIFinished can dismiss it.
        private var dialog: SwipeDismissBottomSheetDialog? = null
        private var fragment: PrivacyDialogFragment? = null

        init {
            // Shows a cancelable progress dialog as soon as the client is built; onError,
            // onConsentReady and onUIReady dismiss it.
            flipboardActivity.progressDialogBuilder().setCancelable(true).show()
        }

        override fun onError(error: Throwable) {
            // Dismissal is posted to the main thread, unlike the other callbacks, which dismiss
            // directly.
            FlipboardManager.instance.postOnMainThread {
                flipboardActivity.dismissProgressDialog()
            }
            // The suffix reflects which flow was running: with isLoading true the message is
            // "SourcePoint library failed to load when showing message"; with only
            // isShowingPrivacyManager true it names the privacy manager.
            val errorMsg = buildString {
                append("SourcePoint library failed to load")
                if (isLoading) {
                    append(" when showing message")
                } else if (isShowingPrivacyManager) {
                    append(" when showing privacy manager")
                }
            }
            logger.d(error) { "[onError] $errorMsg" }
            ErrorReporter.report(error, errorMsg)
            // Cleared after the message is built, since the message reads them, and cleared so the
            // next attempt is not rejected as already loading.
            isLoading = false
            isShowingPrivacyManager = false
        }

        override fun onAction(view: View, consentAction: ConsentAction): ConsentAction {
            logger.d { "[onAction] action type: ${consentAction.actionType.name}" }
            // Returns the action unchanged, so the library applies the user's choice as made.
            return consentAction
        }

        override fun onConsentReady(consent: SPConsents) {
            logger.d { "[onConsentReady] >>" }
            // Consent may be ready without any UI being shown, so the progress dialog is also
            // dismissed here.
            flipboardActivity.dismissProgressDialog()
            logger.d { "   CCPA applies: ${isCcpaApplies()}, consent: ${getCcpaConsentString()}" }
            logger.d { "   GDPR applies: ${isGdprApplies()}, consent: ${getGdprConsentString()}" }
            // Emits after the consent data is stored, so subscribers reading the getters see the
            // new values.
            consentStringState.send("")
            logger.d { "<< [onConsentReady]" }
        }

        override fun onSpFinished(sPConsents: SPConsents) {
            logger.d { "[onSpFinished]" }
            isLoading = false
            isShowingPrivacyManager = false
        }

        override fun onNoIntentActivitiesFound(url: String) {
            logger.d { "[onNoIntentActivitiesFound]" }
        }

        // Removes the view from its parent after dismissing so it is no longer attached to the
        // dialog's hierarchy.
        override fun onUIFinished(view: View) {
            logger.d { "[onUIFinished]" }
            dialog?.dismiss()
            fragment?.dismiss()
            (view.parent as? ViewGroup)?.removeView(view)
        }

        override fun onNativeMessageReady(message: MessageStructure, messageController: NativeMessageController) {
            logger.d { "[onNativeMessageReady]" }
        }

        // Shows the library's view inside a bottom sheet or a full-screen dialog fragment,
        // depending on FlipboardManager.useBottomSheet.
        override fun onUIReady(view: View) {
            logger.d { "[onUIReady]" }
            flipboardActivity.dismissProgressDialog()
            // When the activity is not started, nothing is shown and the flags are cleared, so a
            // later call can retry the load.
            if (!flipboardActivity.isStarted) {
                isLoading = false
                isShowingPrivacyManager = false
                return
            }

            if (FlipboardManager.instance.useBottomSheet) {
                // Sized to the activity's content height, and peekHeight matches it so the sheet
                // opens fully expanded rather than partly peeking.
                view.layoutParams =
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        flipboardActivity.contentView.height
                    )
                view.setBackgroundColor(Color.TRANSPARENT)
                dialog = SwipeDismissBottomSheetDialog(flipboardActivity, R.style.ConsentMessageThemeTransparent).apply {
                    setContentView(view)
                    setSwipeDismissable(false)
                    setCanceledOnTouchOutside(false)
                    // False for message loads and true for the privacy manager, per the caller of
                    // buildConsentLib.
                    setCancelable(allowDismissingDialog)
                    behavior.peekHeight = flipboardActivity.contentView.height
                    // Dismissal by any route resets both flags.
                    setOnDismissListener {
                        isLoading = false
                        isShowingPrivacyManager = false
                    }
                }
                dialog?.show()
            } else {
                view.layoutParams =
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                view.setBackgroundColor(Color.TRANSPARENT)
                // Back press and outside taps are disabled, so the user must act inside the
                // consent view to close it.
                fragment = (ConsentViewDialogFragment(view).apply {
                    setCancelable(false) // disable dismissing by pressing back button
                    setCanceledOnTouchOutside(false)

                    // Dismissal of the fragment resets both flags, matching the bottom-sheet path.
                    setListener(
                        object : DialogListener() {
                            override fun onDismiss(dialog: DialogFragment) {
                                isLoading = false
                                isShowingPrivacyManager = false
                            }
                        }
                    )
                })
                fragment?.show(flipboardActivity.supportFragmentManager, "consent")
            }
        }
    }

    /*
     * Starts loading the consent message from SourcePoint unless consent is disabled, the consent
     * status was already retrieved (and retrieving is not forced) or a message is already loading.
     *
     * Returns whether consent data is being retrieved from SourcePoint.
     */
    @JvmStatic
    fun tryRetrieveConsentStatus(flipboardActivity: FlipboardActivity, forceRetrieveConsentStatus: Boolean = false): Boolean {
        val simpleName = flipboardActivity.javaClass.simpleName
        // With neither campaign enabled there is nothing to load.
        if (!ConsentRegion.isGdprEnabled() && !ConsentRegion.isCcpaEnabled()) {
            logger.d { "[tryRetrieveConsentStatus] entry point: $simpleName, skipping (consent disabled)" }
            return false
        }
        // needsConsent returns true when consent data is stored, so an unforced call with stored
        // data skips. Example: stored data present, force false, returns false; force true and not
        // loading, the message is loaded and returns true.
        if (!forceRetrieveConsentStatus && needsConsent()) {
            logger.d { "[tryRetrieveConsentStatus] entry point: $simpleName, skipping (consent status already retrieved)" }
            return false
        }
        if (isLoading) {
            logger.d { "[tryRetrieveConsentStatus] entry point: $simpleName, skipping (already loading message)" }
            return false
        }
        // Set before building the library so a re-entrant call during setup is rejected.
        isLoading = true
        logger.d { "[tryRetrieveConsentStatus] entry point: $simpleName, loading message, has Flipboard user ID: ${!FlipboardManager.instance.user.isAnonymous()}" }

        val lib = buildConsentLib(flipboardActivity, allowDismissingDialog = false)
        // Uses the same "0" filter as the authId in buildConsentLib, so a null id is passed when
        // the user has no usable uid.
        val flipboardAnonymousId = FlipboardManager.instance.user.uid?.takeUnless { it == "0" }
        lib.loadMessage(flipboardAnonymousId)

        return true
    }

    /**
     * Besides the library's own data, removes four CCPA keys from default shared preferences.
     */
    fun clearAllConsentData(context: Context) {
        logger.d("[clearAllConsentData]")
        clearAllData(context)
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        preferences.edit {
            remove("sp.ccpa.authId")
            remove("sp.ccpa.metaData")
            remove("sp.ccpa.ccpaApplies")
            remove("sp.ccpa.userConsent")
        }
    }

    /**
     * Reads stored library state through the app context, so the result reflects the last
     * completed flow, not a live check.
     */
    fun isCcpaApplies(): Boolean {
        return campaignApplies(FlipboardManager.instance.context, CampaignType.CCPA)
    }

    fun getCcpaConsentString(): String? {
        return userConsents(FlipboardManager.instance.context).ccpa
            ?.consent
            ?.uspstring
            ?.nullIfEmpty()
    }

    /**
     * Exposes the relay itself, so callers subscribe to it directly.
     */
    fun getConsentStringState() = consentStringState

    fun isGdprApplies(): Boolean {
        return campaignApplies(FlipboardManager.instance.context, CampaignType.GDPR)
    }

    fun getGdprConsentString(): String? {
        return userConsents(FlipboardManager.instance.context).gdpr
            ?.consent
            ?.euconsent
            ?.nullIfEmpty()
    }

    /**
     * Returns true when CCPA is disabled, false when no consent data is stored at all, else true
     * unless CCPA applies with no consent string. Example: enabled, data stored, applies, string
     * null gives false.
     */
    fun hasValidCcpaConsent(): Boolean {
        if (!ConsentRegion.isCcpaEnabled()) {
            return true
        }
        if (!needsConsent()) {
            return false
        }

        val applies = isCcpaApplies()
        return !applies || getCcpaConsentString() != null
    }

    /**
     * Same rules as hasValidCcpaConsent for GDPR. Example: enabled, only CCPA data stored, GDPR
     * not applying gives true, since the stored-data check spans both campaigns.
     */
    fun hasValidGdprConsent(): Boolean {
        if (!ConsentRegion.isGdprEnabled()) {
            return true
        }
        if (!needsConsent()) {
            return false
        }

        val applies = isGdprApplies()
        return !applies || getGdprConsentString() != null
    }

    /**
     * True only when at least one campaign is enabled and no consent data of either kind is
     * stored.
     */
    fun needsConsentPrompt(): Boolean {
        if (ConsentRegion.isCcpaEnabled() || ConsentRegion.isGdprEnabled()) {
            val needsConsent = needsConsent()
            return !needsConsent
        }
        return false
    }

    /*
     * Returns whether any CCPA or GDPR consent data is stored.
     */
    private fun needsConsent(): Boolean {
        // Either the applies flag or a consent string for a campaign counts as stored data.
        if (isCcpaApplies() || getCcpaConsentString() != null) {
            return true
        }
        if (isGdprApplies() || getGdprConsentString() != null) {
            return true
        }
        return false
    }

    /*
     * Loads the privacy manager for the given [activity], for CCPA or GDPR, whichever applies.
     */
    fun showPrivacyManager(activity: FlipboardActivity) {
        // A second call while a privacy manager is loading or visible is ignored.
        if (isShowingPrivacyManager) {
            logger.d("[tryShowConsentPrivacyManager] skipping (already showing privacy manager)")
            return
        }

        // CCPA is checked first, so when both enabled campaigns apply the CCPA privacy manager is
        // shown.
        val consentType = if (ConsentRegion.isCcpaEnabled() && isCcpaApplies()) {
            CampaignType.CCPA
        } else if (ConsentRegion.isGdprEnabled() && isGdprApplies()) {
            CampaignType.GDPR
        } else {
            logger.d("[tryShowConsentPrivacyManager] skipping (consent not needed)")
            return
        }
        // Set before building the library so a concurrent call is rejected; the dialog's dismissal
        // or a callback clears it.
        isShowingPrivacyManager = true
        logger.d("[tryShowConsentPrivacyManager] loading privacy manager for ${consentType.name}")

        // Built dismissable, unlike the initial message, so the user can close the privacy manager
        // without acting.
        val lib = buildConsentLib(activity, allowDismissingDialog = true)

        val id = when (consentType) {
            CampaignType.CCPA ->
                if (FlipboardManager.instance.isBriefingPlus) {
                    // Android Briefing
                    "758439"
                } else {
                    // Android Flipboard
                    "758436"
                }
            CampaignType.GDPR ->
                if (FlipboardManager.instance.isBriefingPlus) {
                    // Android Briefing
                    "758440"
                } else {
                    // Android Flipboard
                    "758457"
                }
        }
        // Opens on the purposes tab for the chosen campaign, with the id picked by campaign and by
        // isBriefingPlus.
        lib.loadPrivacyManager(id, PMTab.PURPOSES, consentType)
    }
}
