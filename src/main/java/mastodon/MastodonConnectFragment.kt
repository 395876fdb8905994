/*
 * Shows the Mastodon connect screen in Compose and wires its callbacks to the actions they
 * trigger. Those actions are a login at a chosen host, sign-up and info pages from the config, the
 * help FAQ, and back, which finishes the activity. The companion's showServiceLogin extension is
 * shared with other fragments, and it ties the host activity's lifetime to a successful login.
 */
package mastodon

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewModelProvider
import com.flipboard.external.ActivityPubInstanceSelectorViewModel
import flipboard.activities.LifecycleFragment
import flipboard.activities.ServiceLoginActivity
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import services.TOKEN
import torrilia.HelpNavigator
import torrilia.openUrl

/**
 * The Mastodon connect flow (GenericFragmentActivity's route 28): a known instance goes on to the
 * service's login at that instance; the screen closes once it connected.
 */
class MastodonConnectFragment : LifecycleFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Scoping the view model to this fragment keeps its state when the Compose view is
        // recreated.
        val viewModel = ViewModelProvider(this)[ActivityPubInstanceSelectorViewModel::class.java]
        return ComposeView(inflater.context).apply {
            setContent {
                // The username comes from the "flipboard" account and is null when the user has
                // none.
                MastodonConnectUi(
                    viewModel = viewModel,
                    username = FlipboardManager.instance.user.getAccount("flipboard")?.getUsername(),
                    onShowMastodonLogin = { host -> showServiceLogin(TOKEN.mastodon.name, host) },
                    onShowMastodonRequestAccount = { openUrl(requireActivity(), null, ConfigManager.getConfig().fediverseSignUpURLString, "mastodon_connect") },
                    onShowFediverseInfo = { openUrl(requireActivity(), null, ConfigManager.getConfig().fediverseInfoURLString, "mastodon_connect") },
                    onHelpClicked = { HelpNavigator.showFaq(requireActivity(), TOKEN.mastodon.name) },
                    handleBackPress = { requireActivity().finish() },
                )
            }
        }
    }

    companion object {
        /** The service's login at [host]; the fragment's screen closes once the account connected. */
        fun LifecycleFragment.showServiceLogin(service: String, host: String) {
            // Without a host activity nothing is launched and the call does nothing.
            val activity = hostActivity ?: return
            val intent = Intent(activity, ServiceLoginActivity::class.java)
                .putExtra("service", service)
                .putExtra("service_host", host)
                .putExtra("extra_usage_login_opened_from", activity.screenName)
            // Only RESULT_OK finishes the host activity. A cancelled or failed login leaves the
            // screen open so the user can try another instance.
            activity.launchActivityForResult(intent, REQUEST_LOGIN) { _, resultCode, _ ->
                if (resultCode == Activity.RESULT_OK) activity.finish()
            }
        }

        /**
         * This request code goes with the login intent so its result reaches the callback.
         */
        private const val REQUEST_LOGIN = 2801
    }
}
