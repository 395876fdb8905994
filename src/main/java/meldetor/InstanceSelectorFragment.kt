/*
 * Hosts the shared instance selector for one fediverse service, whose id is passed as an argument.
 * When the view model connects to a host, it hands the host to showServiceLogin with that same
 * service id. Help opens the FAQ for the same service.
 */
package meldetor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.vectorResource
import androidx.lifecycle.ViewModelProvider
import app.meldetor.HelpButton
import app.meldetor.InstanceSelectorScreen
import com.flipboard.external.ActivityPubInstanceSelectorViewModel
import flipboard.activities.LifecycleFragment
import flipboard.core.R
import mastodon.MastodonConnectFragment.Companion.showServiceLogin
import torrilia.HelpNavigator

/**
 * The instance selector of a fediverse service other than Mastodon (GenericFragmentActivity's
 * route 29, Pixelfed): a known instance goes on to the service's login at that instance.
 */
class InstanceSelectorFragment : LifecycleFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // If newInstance was given a null id, the empty string is passed on as the service id.
        val serviceId = requireArguments().getString(EXTRA_SERVICE_ID).orEmpty()
        val viewModel = ViewModelProvider(this)[ActivityPubInstanceSelectorViewModel::class.java]
        return ComposeView(inflater.context).apply {
            setContent {
                // The selector state and the connect flow both come from the view model.
                // Dismissing an alert resets that state so the user can enter another host.
                InstanceSelectorScreen(
                    uiState = viewModel.getSelectorState(),
                    betaHeaderLogoImageVector = ImageVector.vectorResource(id = R.drawable.logo_pixelfed),
                    betaHeaderTextColor = colorResource(id = R.color.mastodon_purple_light),
                    instanceInputPlaceholderText = "e.g. pixelfed.example",
                    instanceInputAlert = null,
                    onSelectInstanceClicked = { host -> viewModel.connectToInstance(serviceId, host) { showServiceLogin(serviceId, it) } },
                    onAlertPopupDismissed = { viewModel.resetState() },
                )
                // The help button is laid out in the same content, after the selector.
                HelpButton(onHelpClicked = { HelpNavigator.showFaq(requireActivity(), serviceId) })
            }
        }
    }

    companion object {
        /**
         * The argument key shared by newInstance and onCreateView.
         */
        private const val EXTRA_SERVICE_ID = "extra_service_id"

        @JvmStatic
        fun newInstance(serviceId: String?) = InstanceSelectorFragment().apply {
            // requireArguments throws when no arguments are set, so the fragment must be created
            // through this method.
            arguments = Bundle().apply { putString(EXTRA_SERVICE_ID, serviceId) }
        }
    }
}
