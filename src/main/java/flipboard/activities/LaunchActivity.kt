package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.core.R
import flipboard.gui.PinFragment
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager

/**
 * The app's start (the launcher's screen): behind the PIN screen while a PIN is set and not yet
 * given, then onboarding on a first launch; after it, a signed-in user's home, and a signed-out
 * user's sign-in, which comes back here once signed in.
 */
class LaunchActivity : FlipboardActivity() {
    override fun getScreenName() = "launch"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.launch_screen)
        when {
            isPinRequired() -> if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction().replace(R.id.launch_content, PinFragment.newInstance()).commit()
            }
            flipboardManager.shouldShowFirstLaunch() -> {
                startActivity(Intent(this, FirstLaunchCoverActivity::class.java).putExtra("extra_nav_from", navFrom))
                finish()
            }
            flipboardManager.isLoggedIn() -> {
                startActivity(HomeCarouselActivity.createIntent(this, "startup"))
                finish()
            }
            else -> {
                startActivity(AccountLoginActivity.createIntent(this, true, false, navFrom, true).putExtra("extra_launch_main_activity_after_login", true))
                finish()
            }
        }
    }

    /** A PIN is set ("pref_key_pin") and the last one accepted ("last_used") is not it. */
    private fun isPinRequired(): Boolean =
        prefs.getString(FlipboardManager.PIN_KEY, null) != null && !flipboardManager.isPinValid(prefs.getString("last_used", null))

    companion object {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String?): Intent =
            Intent(context, LaunchActivity::class.java).putExtra("extra_nav_from", navFrom)
    }
}
