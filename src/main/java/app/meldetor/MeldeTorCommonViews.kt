/*
 * Shows the instance selection screen, where the user types a server hostname and submits it
 * through a callback, plus a shared help button and a dialog-style alert card.
 * InstanceSelectorScreen keeps the typed text in local state and trims it before handing it to
 * onSelectInstanceClicked. It reads loading and connection results from InstanceSelectorUiState,
 * which the caller supplies. A non-NONE connection state shows an AlertPopup, and both its OK
 * button and the system back key report dismissal through onAlertPopupDismissed. The caller is
 * expected to reset that state so the popup hides.
 */
package app.meldetor

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import flipboard.core.R
import com.flipboard.ui.core.R as CoreR
import kotlinx.coroutines.launch
import ui.button.FLButton
import ui.button.FLIconButtonRes
import ui.theme.FLTextStyles

/**
 * Centered card with an uppercased title, an optional message and one or two right-aligned
 * buttons. A null message drops both the text and the spacer under it. The 16dp spacer before the
 * positive button is emitted even when negativeButton is null, so a lone OK button still has that
 * gap to its left.
 */
@Composable
private fun AlertPopup(title: String, message: String?, positiveButton: AlertButton, negativeButton: AlertButton? = null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Card(modifier = Modifier.defaultMinSize(64.dp, 64.dp).padding(32.dp),
                    backgroundColor = colorResource(id = R.color.black_dark),
                    elevation = 8.dp
                ) {
                    Column(modifier = Modifier.padding(32.dp)) {
                        Text(title.uppercase(), modifier = Modifier.padding(bottom = 8.dp), color = colorResource(id = CoreR.color.text_primary_reverse), style = FLTextStyles.Headline.large)
                        message?.let {
                            Text(message, style = FLTextStyles.Body.regular, color = colorResource(id = CoreR.color.text_primary_reverse))
                            Spacer(modifier = Modifier.height(16.dp))
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            negativeButton?.let {
                                FLButton(text = negativeButton.label, onClick = negativeButton.onClick, shape = RoundedCornerShape(8.dp))

                            }
                            Spacer(modifier = Modifier.width(16.dp))
                            FLButton(text = positiveButton.label, onClick = positiveButton.onClick, shape = RoundedCornerShape(8.dp))
                        }
                    }
                }
            }
}

/**
 * Fills the available space only so the icon can be pinned to the top-end corner with 8dp padding.
 * The caller decides what a tap does.
 */
@Composable
fun HelpButton(onHelpClicked: () -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
        FLIconButtonRes(
            resId = R.drawable.ic_help_white_24dp, onClick = onHelpClicked,
            modifier = Modifier.padding(8.dp), tintColor = colorResource(id = R.color.mastodon_purple_light))
    }
}


@Composable
fun InstanceSelectorScreen(uiState: InstanceSelectorUiState, betaHeaderLogoImageVector: ImageVector, betaHeaderTextColor: Color, instanceInputPlaceholderText: String, instanceInputAlert: String?,
                           onSelectInstanceClicked: (String) -> Unit, onAlertPopupDismissed: () -> Unit
) {
    // The scope is needed because scrollTo is a suspend function and the focus callback below is
    // not.
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val focusManager = LocalFocusManager.current
    // The typed text lives only in this composable and is not part of uiState. It survives
    // recomposition but starts empty again if the screen leaves composition.
    val instanceInputText = remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.mastodon_purple_very_dark))
            .padding(horizontal = 48.dp)
            .verticalScroll(scrollState),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // derivedStateOf means readers of the enabled flag only recompose when blankness actually
        // flips, not on every keystroke. For example, typing "a" then "ab" changes the flag once,
        // from false to true.
        val continueEnabledState = remember {
            derivedStateOf {
                instanceInputText.value.isNotBlank()
            }
        }

        Spacer(modifier = Modifier.weight(0.1f))
        ServiceBetaHeader(betaHeaderLogoImageVector, betaHeaderTextColor)
        Spacer(modifier = Modifier.weight(0.1f))
        Column {
            Text("Enter the name of your instance:", modifier = Modifier, color = colorResource(id = CoreR.color.text_primary_reverse) , style = FLTextStyles.Body.regular, fontSize = 16.sp)
            TextField(value = instanceInputText.value,
                onValueChange = { newValue ->
                    instanceInputText.value = newValue
                },
                modifier = Modifier.padding(top = 8.dp)
                    .onFocusChanged { event ->
                        // Scroll down so the input and the button stay visible above the keyboard
                        if (event.isFocused) {
                            // scrollTo(maxValue) jumps to the bottom of the column without
                            // animation.
                            coroutineScope.launch {
                                scrollState.scrollTo(scrollState.maxValue)
                            }
                        }
                    },
                label = { Text("Instance Name") },
                placeholder = { Text(instanceInputPlaceholderText) },
                colors = TextFieldDefaults.textFieldColors(
                    textColor = colorResource(id = CoreR.color.text_primary_reverse),
                    backgroundColor = Color.Black,
                    cursorColor = colorResource(id = R.color.mastodon_purple_light),
                    focusedIndicatorColor = colorResource(id = R.color.mastodon_purple_light),
                    unfocusedIndicatorColor = colorResource(id = R.color.mastodon_purple_light),
                    focusedLabelColor = colorResource(id = R.color.mastodon_purple),
                    unfocusedLabelColor = colorResource(id = R.color.mastodon_purple_light),
                ),
                keyboardOptions = KeyboardOptions.Default.copy(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Go
                ),
                keyboardActions = KeyboardActions(onGo = {
                    focusManager.clearFocus()
                    if (instanceInputText.value.isNotBlank()) {
                        onSelectInstanceClicked(instanceInputText.value.trim())
                    }
                }))
            Spacer(modifier = Modifier.height(16.dp))
            // No blank check in onClick because the button is disabled via continueEnabledState
            // whenever the trimmed text would be empty.
            FLButton("Continue", onClick = {
                focusManager.clearFocus()
                onSelectInstanceClicked(instanceInputText.value.trim())
            }, modifier = Modifier.align(Alignment.CenterHorizontally), enabled = continueEnabledState.value, colors = buttonColors, shape = RoundedCornerShape(8.dp))
        }

        // The alert string is parsed as HTML, so markup such as links or bold tags renders as
        // styled text instead of raw tags.
        instanceInputAlert?.let {
            Spacer(modifier = Modifier.height(16.dp))
            Text(AnnotatedString.fromHtml(it), fontSize = 17.sp, color = Color.White)
        }
        Spacer(modifier = Modifier.weight(1f))
    }

    // The spinner overlay is driven entirely by uiState.isLoading(). It fades in and out rather
    // than popping.
    AnimatedVisibility(visible = uiState.isLoading(), enter = fadeIn(), exit = fadeOut()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }

    // The popup is visible for every connection state except NONE. The when below picks which
    // message to show.
    AnimatedVisibility(visible = uiState.connectionState() != InstanceConnectionState.NONE, enter = fadeIn(), exit = fadeOut()) {
        when (uiState.connectionState()) {
            // Renders nothing. This branch exists so the when covers every InstanceConnectionState
            // value.
            InstanceConnectionState.NONE -> {
            }

            InstanceConnectionState.CONNECTION -> {
                // A connection failure always shows this fixed message. It ignores
                // uiState.errorMessage(), unlike the two branches below.
                AlertPopup("Error", "It looks like there might be an issue with the internet connection. Please try again.", AlertButton("OK", onClick = {
                    onAlertPopupDismissed()
                }))
            }

            InstanceConnectionState.NO_INSTANCE -> {
                // A message supplied by uiState takes priority. The built-in hint with example
                // hostnames is only a fallback when errorMessage() is null.
                val errorMessage = uiState.errorMessage() ?: "We are unable to login to this instance. Please check that the provided hostname is correct.\n\n e.g. mastodon.social, instance.example, mstdn.social"
                AlertPopup("Error", errorMessage, AlertButton("OK", onClick = {
                    onAlertPopupDismissed()
                }))
            }

            InstanceConnectionState.UNKNOWN -> {
                // Same fallback pattern as NO_INSTANCE, with a generic retry message.
                val errorMessage = uiState.errorMessage() ?: "An error occured when validating your instance. Please try again."
                AlertPopup("Error", errorMessage, AlertButton("OK", onClick = {
                    onAlertPopupDismissed()
                }))
            }
        }
    }

    // Enabled only while a popup is showing, so back closes the popup instead of leaving the
    // screen. With no popup, back falls through to the next handler.
    BackHandler(enabled = uiState.connectionState() != InstanceConnectionState.NONE) {
        onAlertPopupDismissed()
    }
}

    /**
     * Emits the logo and label as two separate children into whatever column calls it, so they
     * stack vertically in InstanceSelectorScreen. The image has a null content description, so
     * accessibility services skip it.
     */
    @Composable
    fun ServiceBetaHeader(logoImageVector: ImageVector, color: Color) {
        Image(logoImageVector, null, Modifier.width(200.dp))

        Text("SUPER EARLY BETA", modifier = Modifier.padding(16.dp), color = color, style = FLTextStyles.Label.medium)
    }

    /**
     * A composable getter is required because colorResource can only be read inside composition.
     * The colors are rebuilt on every access rather than cached.
     */
    val buttonColors: ButtonColors
        @Composable get() = ButtonDefaults.buttonColors(
            backgroundColor = colorResource(id = R.color.mastodon_purple),
            contentColor = colorResource(id = CoreR.color.text_primary_reverse),
        )
