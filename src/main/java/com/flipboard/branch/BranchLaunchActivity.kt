package com.flipboard.branch

import android.os.Bundle
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivity
import org.json.JSONObject

/**
 * Opens the app from one of its links: the deep-link session gives the link's parameters, and the
 * screen they name opens (a login link signs in); any other launch goes on to the start.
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
        if (email.isNotEmpty() && token.isNotEmpty()) {
            AccountLoginActivity.startFromLoginLink(this, email, token)
        } else {
            startActivity(LaunchActivity.createIntent(this, "branch"))
        }
    }
}
