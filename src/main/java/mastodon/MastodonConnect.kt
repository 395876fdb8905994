/*
 * Runs a short Mastodon connection flow in Compose. One remembered screen value decides which
 * screen a Crossfade shows, and each screen's callbacks change that value. The account question
 * leads either to sign-up information or to the instance picker. The picker hands instance choice
 * and alert dismissal to the view model. A help button is placed alongside, and a back handler
 * returns sub-screens to the account question before letting the caller leave the flow.
 */
package mastodon

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.flipboard.external.ActivityPubInstanceSelectorViewModel
import com.flipboard.ui.core.R as CoreR
import flipboard.core.R
import app.meldetor.HelpButton
import app.meldetor.InstanceSelectorScreen
import app.meldetor.ServiceBetaHeader
import app.meldetor.buttonColors
import services.TOKEN
import ui.button.FLButton
import ui.theme.FLTextStyles

@Suppress("LongMethod")
@Composable
fun MastodonConnectUi(
    viewModel: ActivityPubInstanceSelectorViewModel,
    username: String?,
    onShowMastodonLogin: (String) -> Unit,
    onShowMastodonRequestAccount: () -> Unit,
    onShowFediverseInfo: () -> Unit,
    onHelpClicked: () -> Unit,
    handleBackPress: () -> Unit
) {
    // Plain remember keeps the value across recompositions only, so the flow starts again at
    // ACCOUNT_CONFIRMATION whenever this composable re-enters composition or the activity is
    // recreated.
    val screen = remember { mutableStateOf(MastodonConnectScreen.ACCOUNT_CONFIRMATION) }

    // The lambda branches on currentScreen, not on screen.value, so that during the fade the
    // outgoing screen keeps drawing its own content while the incoming one appears.
    Crossfade(targetState = screen.value) { currentScreen ->
        when (currentScreen) {
            MastodonConnectScreen.ACCOUNT_CONFIRMATION -> AccountConfirmationScreen(
                onYes = {
                    screen.value = MastodonConnectScreen.ENTER_INSTANCE
                },
                onNo = {
                    screen.value = MastodonConnectScreen.SIGN_UP_INFORMATION
                },
                onLearnMore = onShowFediverseInfo
            )
            MastodonConnectScreen.SIGN_UP_INFORMATION -> SignUpInformationScreen(
                username = username,
                onRequestAccount = onShowMastodonRequestAccount
            )
            // Selector state is read from the view model on every recomposition. A chosen host is
            // passed with the Mastodon token name and onShowMastodonLogin, so the view model
            // decides if and when the login callback runs.
            MastodonConnectScreen.ENTER_INSTANCE -> InstanceSelectorScreen(
                uiState = viewModel.getSelectorState(),
                betaHeaderLogoImageVector = ImageVector.vectorResource(id = R.drawable.logo_mastodon),
                betaHeaderTextColor = colorResource(id = R.color.mastodon_orange),
                instanceInputPlaceholderText = "e.g. brightpage.example",
                instanceInputAlert = null,
                onSelectInstanceClicked = { hostName ->
                    viewModel.connectToInstance(
                        TOKEN.mastodon.name,
                        hostName,
                        onShowMastodonLogin
                    )
                },
                onAlertPopupDismissed = {
                    viewModel.resetState()
                },
            )
            else -> {}
        }
    }

    // HelpButton is emitted after the Crossfade, not inside any screen, so its placement depends
    // on the container the caller puts this composable in.
    HelpButton(
        onHelpClicked = onHelpClicked
    )

    // Back from a sub-screen returns to the account question; from there it leaves the flow
    BackHandler(
        onBack = {
            if (screen.value != MastodonConnectScreen.ACCOUNT_CONFIRMATION) {
                // Clearing the loading flag before rewinding keeps a loading state started in the
                // picker from carrying over when the user later comes back to it.
                viewModel.setLoading(false)
                screen.value = MastodonConnectScreen.ACCOUNT_CONFIRMATION
            } else {
                // The handler is always enabled, so it captures every back press while this flow
                // is composed. The caller's handleBackPress runs only from the first screen.
                handleBackPress()
            }
        }
    )
}

/**
 * Asks whether the user already has an account. "Yep!" calls onYes and "Nope." calls onNo, which
 * the parent maps to the picker and the sign-up screen. The Fediverse image at the bottom calls
 * onLearnMore.
 */
@Composable
private fun AccountConfirmationScreen(
    onYes: () -> Unit,
    onNo: () -> Unit,
    onLearnMore: () -> Unit,
) {
    // Padding sits before verticalScroll in the chain, so the 32dp inset stays fixed around the
    // scrolling content rather than scrolling with it.
    Column(modifier = Modifier
        .fillMaxSize()
        .background(colorResource(id = R.color.mastodon_purple_very_dark))
        .padding(32.dp)
        .verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        ServiceBetaHeader(ImageVector.vectorResource(id = R.drawable.logo_mastodon), colorResource(id = R.color.mastodon_orange))
        Spacer(modifier = Modifier.weight(0.1f))
        Text(
            "Do you already have a Mastodon account?",
            color = colorResource(id = CoreR.color.text_primary_reverse),
            modifier = Modifier.fillMaxWidth(0.75f),
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            style = FLTextStyles.Title.large
        )
        Spacer(modifier = Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            FLButton(
                text = "Nope.",
                onClick = onNo,
                colors = buttonColors,
                shape = RoundedCornerShape(8.dp)
            )
            // This spacer keeps at least 32dp between the two buttons, on top of whatever space
            // SpaceEvenly distributes around them.
            Spacer(modifier = Modifier.width(32.dp))
            FLButton(
                text = "Yep!",
                onClick = onYes,
                colors = buttonColors,
                shape = RoundedCornerShape(8.dp)
            )
        }
        Spacer(modifier = Modifier.weight(1f))
        FediverseLearnMore(onLearnMore)
    }
}

/**
 * Emits a Box, a Spacer and a Text with no wrapping container, so all three flow into the caller's
 * Column. Only the image box responds to clicks; the caption below it does not.
 */
@Composable
private fun FediverseLearnMore(
    onClick: () -> Unit,
) {
    Box(modifier = Modifier
        .fillMaxWidth(0.8f)
        .clickable(onClick = onClick), contentAlignment = Alignment.Center
    ) {
        Image(painter = painterResource(id = R.drawable.logo_fediverse), contentDescription = "", modifier = Modifier.clip(RoundedCornerShape(8.dp)))
    }
    Spacer(modifier = Modifier.height(16.dp))
    Text(
        "Learn more about Brightpage, Mastodon, and the Fediverse", modifier = Modifier.fillMaxWidth(0.75f), color = colorResource(
        id = CoreR.color.text_primary_reverse), textAlign = TextAlign.Center, style = FLTextStyles.Title.large)
}

/**
 * Shown when the user answers that they have no account; its only action forwards to
 * onRequestAccount.
 */
@Composable
private fun SignUpInformationScreen(
    username: String?,
    onRequestAccount: () -> Unit
) {
    Column(modifier = Modifier
        .fillMaxSize()
        .background(colorResource(id = R.color.mastodon_purple_very_dark))
        .padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        ServiceBetaHeader(ImageVector.vectorResource(id = R.drawable.logo_mastodon), colorResource(id = R.color.mastodon_orange))
        // The weights 0.1 and 1 share the column's leftover height about 1:10. With 550dp free,
        // roughly 50dp goes above the title and 500dp below the button, which keeps the content
        // near the top.
        Spacer(modifier = Modifier.weight(0.1f))
        Text(
            "To use this beta feature, you need a Mastodon Account",
            modifier = Modifier.fillMaxWidth(0.9f),
            color = colorResource(id = CoreR.color.text_primary_reverse),
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            style = FLTextStyles.Title.large
        )
        Spacer(modifier = Modifier.height(16.dp))
        // A null username drops the whole line. Otherwise two differently coloured spans are
        // joined, so a username "reader" renders as "Your Brightpage username is @reader", with
        // the handle in light purple.
        username?.let { text ->
            val usernameText = buildAnnotatedString {
                withStyle(
                    style = SpanStyle(
                        color = colorResource(id = CoreR.color.text_primary_reverse)
                    )
                ) {
                    append("Your Brightpage username is ")
                }
                withStyle(
                    style = SpanStyle(
                        color = colorResource(id = R.color.mastodon_purple_light)
                    )
                ) {
                    append("@$text")
                }
            }
            Text(
                usernameText,
                modifier = Modifier.fillMaxWidth(0.9f),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                style = FLTextStyles.Title.large
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        // Pressing the button only forwards to the caller's callback and never changes the screen
        // value, so back is the only way from here to the account question.
        FLButton(
            text = "Request Account",
            onClick = onRequestAccount,
            colors = buttonColors,
            shape = RoundedCornerShape(8.dp)
        )
        Spacer(modifier = Modifier.weight(1f))
    }
}
