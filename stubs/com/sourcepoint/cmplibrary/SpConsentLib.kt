// Stand-in for the consent SDK (SourcePoint CMP), which no registry serves and whose servers cannot
// be had here. It keeps the user's choices (accept all, reject all, or per purpose) in the app's
// default preferences (util/SpUtils.kt), shows its first-layer message and its privacy manager as
// plain views that it hands to the app's SpClient.onUIReady (the app puts them in its own dialogs),
// and answers the client's callbacks from the stored choices. Each campaign that the property is
// configured with applies (the vendor would tell by the user's location). The view ids are the
// SDK's own (com.example.cmplibrary.R).
package com.sourcepoint.cmplibrary

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.example.cmplibrary.R
import com.sourcepoint.cmplibrary.creation.SpConfig
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ActionType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.util.acceptedPurposes
import com.sourcepoint.cmplibrary.util.purposes
import com.sourcepoint.cmplibrary.util.setApplies
import com.sourcepoint.cmplibrary.util.storeChoice
import com.sourcepoint.cmplibrary.util.userConsents

interface SpConsentLib {
    /** Shows the first-layer message if a campaign still waits for the user's choice, else reports the stored consent. */
    fun loadMessage(authId: String?)

    fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType)

    fun dispose()
}

internal class ConsentMessages(private var activity: Activity?, private val config: SpConfig, private var client: SpClient?) : SpConsentLib {
    private val main = Handler(Looper.getMainLooper())

    override fun loadMessage(authId: String?) {
        val activity = activity ?: return
        config.campaigns.forEach { setApplies(activity, it) }
        val waiting = config.campaigns.filter { acceptedPurposes(activity, it) == null }
        main.post {
            if (waiting.isEmpty()) finish() else show(activity) { root, card -> message(root, card, waiting) }
        }
    }

    override fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType) {
        val activity = activity ?: return
        main.post {
            if (campaignType in config.campaigns) {
                show(activity) { root, card -> privacyManager(root, card, campaignType) }
            } else {
                client?.onError(IllegalArgumentException("${config.propertyName} has no $campaignType campaign"))
            }
        }
    }

    override fun dispose() {
        activity = null
        client = null
    }

    /** A full-size root (the app sizes and colours it) holding a white card at its bottom. */
    private fun show(activity: Activity, fill: (View, LinearLayout) -> Unit) {
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(48, 48, 48, 48)
        }
        val root = FrameLayout(activity).apply {
            id = R.id.native_message_v6
            addView(card, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }
        fill(root, card)
        client?.onUIReady(root)
    }

    private fun message(root: View, card: LinearLayout, campaigns: List<CampaignType>) {
        val campaign = campaigns.first()
        card.addView(text(card, R.id.title_tv, "Your privacy", 20f))
        card.addView(ScrollView(card.context).apply {
            id = R.id.description_scrollview
            addView(text(card, R.id.msg_body_tv, when (campaign) {
                CampaignType.GDPR -> "We and our partners store and access information on your device to show you ads and measure them. Accept all, reject all, or choose purposes under Options."
                CampaignType.CCPA -> "We share personal information with advertising partners. Accept, or opt out of its sale or sharing; Options lets you change it later."
            }, 14f))
        })
        button(card, R.id.accept_all_btn, "Accept all") { choose(root, ActionType.ACCEPT_ALL, campaigns, emptySet()) }
        button(card, R.id.reject_all_btn, "Reject all") { choose(root, ActionType.REJECT_ALL, campaigns, emptySet()) }
        button(card, R.id.show_options_btn, "Options") {
            client?.onAction(root, ConsentAction(ActionType.SHOW_OPTIONS, campaign))
            card.removeAllViews()
            privacyManager(root, card, campaign)
        }
    }

    private fun privacyManager(root: View, card: LinearLayout, campaign: CampaignType) {
        val accepted = acceptedPurposes(card.context, campaign).orEmpty()
        card.addView(text(card, R.id.title_tv, "Privacy settings", 20f))
        val boxes = purposes(campaign).map { (id, name) ->
            id to CheckBox(card.context).apply {
                text = name
                isChecked = id in accepted
                card.addView(this)
            }
        }
        val campaigns = listOf(campaign)
        button(card, View.generateViewId(), "Save") {
            choose(root, ActionType.SAVE_AND_EXIT, campaigns, boxes.filter { it.second.isChecked }.map { it.first }.toSet())
        }
        button(card, R.id.accept_all_btn, "Accept all") { choose(root, ActionType.ACCEPT_ALL, campaigns, emptySet()) }
        button(card, R.id.reject_all_btn, "Reject all") { choose(root, ActionType.REJECT_ALL, campaigns, emptySet()) }
        button(card, R.id.cancel_btn, "Cancel") { choose(root, ActionType.PM_DISMISS, campaigns, emptySet()) }
    }

    /** Hands the action to the client, keeps the choice it comes back as, and closes the message. */
    private fun choose(root: View, type: ActionType, campaigns: List<CampaignType>, checked: Set<Int>) {
        val client = client ?: return
        val action = client.onAction(root, ConsentAction(type, campaigns.first()))
        for (campaign in campaigns) {
            when (action.actionType) {
                ActionType.ACCEPT_ALL -> storeChoice(root.context, campaign, purposes(campaign).keys)
                ActionType.REJECT_ALL -> storeChoice(root.context, campaign, emptySet())
                ActionType.SAVE_AND_EXIT -> storeChoice(root.context, campaign, checked)
                ActionType.SHOW_OPTIONS, ActionType.PM_DISMISS -> Unit
            }
        }
        client.onUIFinished(root)
        finish()
    }

    private fun finish() {
        val context = activity ?: return
        val consents = userConsents(context)
        client?.onConsentReady(consents)
        client?.onSpFinished(consents)
    }

    private fun text(card: View, id: Int, value: String, size: Float) = TextView(card.context).apply {
        this.id = id
        text = value
        textSize = size
        setTextColor(Color.BLACK)
    }

    private fun button(card: LinearLayout, id: Int, label: String, onClick: () -> Unit) {
        card.addView(Button(card.context).apply {
            this.id = id
            text = label
            setOnClickListener { onClick() }
        })
    }
}
