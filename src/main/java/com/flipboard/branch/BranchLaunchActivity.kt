package com.flipboard.branch

import android.os.Bundle
import com.flipboard.data.models.BranchProperties
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * Opens the app from one of its links: the deep-link session gives the link's parameters, and the
 * screen they name opens (a login link signs in, a section's link opens the section); any other
 * launch goes on to the start.
 */
class BranchLaunchActivity : BaseBranchLaunchActivity() {
    lateinit var branchProvider: BranchProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        branchProvider.initSession(this) { params ->
            open(params)
            finish()
        }
    }

    private fun open(params: JSONObject?) {
        val email = params?.optString("login_link_email").orEmpty()
        val token = params?.optString("login_link_token").orEmpty()
        val link = params?.let { Json { ignoreUnknownKeys = true }.decodeFromString<BranchProperties>(it.toString()) }
        if (email.isNotEmpty() && token.isNotEmpty()) {
            AccountLoginActivity.startFromLoginLink(this, email, token)
        } else if (link?.remoteId != null) {
            // home opens the section (a signed-out user goes to the start); the link's title names it
            FlipboardManager.instance.user.getSectionById(link.remoteId, null, link.sectionTitle, null, null, false)
            startActivity(HomeCarouselActivity.createIntent(this, "branch", sectionIdToOpen = link.remoteId))
        } else {
            startActivity(LaunchActivity.createIntent(this, "branch"))
        }
    }
}
