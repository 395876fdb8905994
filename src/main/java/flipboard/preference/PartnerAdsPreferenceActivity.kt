/*
 * Shows the partner ads settings fragment under a toolbar that carries the general settings title.
 * Unlike FLPreferenceActivity, it has no target screens and no back-stack title handling.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import il.PartnerAdsSettingsFragment

class PartnerAdsPreferenceActivity : FlipboardActivity() {

    private lateinit var toolbar: FLToolbar

    override fun getScreenName(): String = "partner_ads_settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container_with_toolbar_inverted)
        toolbar = findViewById(R.id.toolbar)
        toolbar.initialize()
        setupToolbar(toolbar)
        toolbar.setTitle(R.string.settings_vc_title)

        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, PartnerAdsSettingsFragment())
            .commit()
    }

    companion object {
        /**
         * Sets FLAG_ACTIVITY_NEW_TASK so that any Context, not only an Activity, can start this
         * screen.
         */
        fun start(context: Context) {
            val intent = Intent(context, PartnerAdsPreferenceActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}
