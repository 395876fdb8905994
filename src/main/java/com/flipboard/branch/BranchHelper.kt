package com.flipboard.branch

import android.content.Context
import io.branch.referral.Branch

/** The deep-link SDK of the app, set up on first use. */
class BranchHelper(private val context: Context) {
    val branch: Branch by lazy { Branch.getAutoInstance(context.applicationContext) }
}
