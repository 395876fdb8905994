package app.di

import android.content.SharedPreferences
import com.flipboard.branch.BranchHelper
import com.flipboard.branch.BranchProvider
import com.flipboard.branch.RealBranchProvider
import toolbox.VersionUtils

/**
 * With no stored minimum, the real provider is used; a minimum above 4.3.21 selects the no-op
 * provider.
 */
class BranchProviderFactory {
    // The Branch SDK stays off when this app version is below the configured minimum version
    fun createBranchProvider(branchHelper: BranchHelper, sharedPrefs: SharedPreferences): BranchProvider = when (sharedPrefs.getString("pref_key_config_string_enable_branch_sdk_min_app_version", null)?.let { minVersion -> !VersionUtils.isSupportedVersion("4.3.21", minVersion) } ?: false) {
        true -> NoOpBranchProvider()
        false -> RealBranchProvider(branchHelper)
    }
}
