/*
 * Hosts one settings fragment under a toolbar, with the fragment and the title chosen from a
 * screen ordinal carried in the launch intent. The companion's launch helpers write that ordinal,
 * and onCreate reads it back, falling back to the main screen. On the main screen, nested
 * preference screens opened through onPreferenceStartFragment are pushed on the back stack under
 * the preference's title. A back-stack listener then mirrors that title in the toolbar, and
 * navigate-up pops the stack before leaving the activity. The current title is kept in saved
 * instance state, and on recreation the fragment manager keeps its fragments while only the title
 * is restored.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.usage.UsageEvent
import il.ContentGuideSettingsFragment
import il.DataUsageSettingsFragment
import il.MainSettingsFragment
import il.NotificationsSettingsFragment
import il.WidgetSettingsFragment
import torrilia.BaseContentFragment

/**
 * Screen which provides user preferences and settings.
 */
class FLPreferenceActivity : FlipboardActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Sent as its ordinal in the intent extra, so reordering entries changes which screen an
     * existing caller opens.
     */
    enum class ScreenTarget {
        Main,
        PushNotifications,
        Widget,
        ReduceDataUsage,
        RegionalEditions,
    }

    /**
     * Assigned in onCreate; onSaveInstanceState reads it, so it must be set before any state is
     * saved.
     */
    private lateinit var toolbar: FLToolbar

    /**
     * popBackStackImmediate returns true only if an entry was popped, so up-navigation walks back
     * through nested screens one at a time.
     */
    override fun onSupportNavigateUp(): Boolean {
        // If the back stack contains any preferences, pop it instead of leaving the screen
        if (supportFragmentManager.popBackStackImmediate()) {
            return true
        }
        return super.onSupportNavigateUp()
    }

    override fun getScreenName(): String = "settings"

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to the shared content handler, tagged with this screen's name.
        BaseContentFragment.handleActivityResult(this, requestCode, resultCode, "settings")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container_with_toolbar_background_default)
        toolbar = findViewById(R.id.toolbar)
        toolbar.initialize()
        setupToolbar(toolbar)

        val intent = this.intent
        // A missing extra yields Main's ordinal, and an out-of-range ordinal, such as 9 with five
        // entries, makes getOrNull return null, which the else branches below treat like Main.
        val target = ScreenTarget.entries
                .toTypedArray<ScreenTarget>()
                .getOrNull(intent.extras
                        ?.getInt(INTENT_EXTRA_TARGET_SCREEN, ScreenTarget.Main.ordinal)
                        ?: ScreenTarget.Main.ordinal
                )

        when (target) {
            ScreenTarget.PushNotifications -> toolbar.setTitle(R.string.settings_manage_notifications_title)
            ScreenTarget.Widget -> toolbar.setTitle(R.string.widget_settings)
            ScreenTarget.ReduceDataUsage -> toolbar.setTitle(R.string.settings_mobile_data)
            ScreenTarget.RegionalEditions -> toolbar.setTitle(R.string.settings_content_guide_title)
            else -> {
                toolbar.setTitle(R.string.settings_vc_title)
                // If the back stack is empty, the title is "Settings"; otherwise the name of the last entry
                supportFragmentManager.addOnBackStackChangedListener {
                    val backStackEntryCount = supportFragmentManager.backStackEntryCount
                    if (backStackEntryCount == 0) {
                        toolbar.setTitle(R.string.settings_vc_title)
                    } else {
                        val name = supportFragmentManager
                                .getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
                                .name
                        toolbar.setTitle(name)
                    }
                }
            }
        }

        // The fragment is added and the enter event logged only on a fresh start; after recreation
        // the fragment manager has already restored the fragment stack.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            val fragment = when (target) {
                ScreenTarget.PushNotifications -> NotificationsSettingsFragment()
                ScreenTarget.Widget -> WidgetSettingsFragment()
                ScreenTarget.ReduceDataUsage -> DataUsageSettingsFragment()
                ScreenTarget.RegionalEditions -> ContentGuideSettingsFragment()
                else -> MainSettingsFragment()
            }
            transaction.replace(R.id.fragment_container, fragment)
            transaction.commit()
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings)
                    .submit()
        } else {
            // Replaces the default title set above, which would be wrong if a nested screen was
            // showing when the state was saved.
            toolbar.setTitle(savedInstanceState.getCharSequence(SAVED_STATE_TITLE))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putCharSequence(SAVED_STATE_TITLE, toolbar.title)
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        val fragmentManager = supportFragmentManager
        // The preference must name a fragment class; `!!` throws if it does not.
        val fragment = fragmentManager.fragmentFactory.instantiate(classLoader, pref.fragment!!)
        fragment.arguments = pref.extras
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(pref.title.toString())
                .commit()
        // Returning true tells the preference framework that this navigation has been handled.
        return true
    }

    companion object {
        private const val SAVED_STATE_TITLE = "saved_state_title"
        private const val INTENT_EXTRA_TARGET_SCREEN = "extra_target_screen"

        private fun createIntent(context: Context): Intent {
            val intent = Intent(context, FLPreferenceActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK lets callers start the activity from a non-Activity Context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }

        @JvmStatic
        fun launch(context: Context) {
            val intent = createIntent(context)
            context.startActivity(intent)
        }

        @JvmStatic
        fun launch(context: Context, targetScreen: ScreenTarget) {
            val intent = createIntent(context)
            intent.putExtra(INTENT_EXTRA_TARGET_SCREEN, targetScreen.ordinal)
            context.startActivity(intent)
        }
    }
}
