/*
 * Holds ready-made Compose lambdas as read-only properties of a single object, so callers pass the
 * same instances instead of building new lambdas. Three of them are LazyItemScope item bodies for
 * a lazy list: a loading message, a fixed gap and a centered reply placeholder. The rest take no
 * receiver and supply an icon and the text slots for confirmation and alert dialogs. Each lambda
 * reads its string and color from resources when it composes, so the text follows the current
 * locale and theme.
 */
package commentary

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import flipboard.core.R

import ui.theme.FLTextStyles

/**
 * Composable lambdas used by CommentaryPresenter.
 */
object CommentaryPresenterComposables {

    /**
     * Uses the reverse primary text color with 32dp of top padding, and it is not wrapped in a
     * Box, so it is not explicitly centered the way the reply placeholder is.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Text(
                text = stringResource(id = R.string.loading),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
                style = FLTextStyles.Body.regular,
                modifier = Modifier
                        .padding(top = 32.dp)
        )
    }

    /**
     * Adds a fixed 48dp vertical gap as its own list item.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(48.dp))
    }

    /**
     * The Box fills the full width, which gives the inner Text's align(Alignment.Center) room to
     * center it horizontally.
     */
    val replyPlaceholderItem: @Composable LazyItemScope.() -> Unit = {
        Box(
                modifier = Modifier
                        .fillMaxWidth()
        ) {
            // Padding is applied before align, so the 32dp top offset is part of the text's size
            // when it is centered inside the Box.
            Text(
                    text = stringResource(id = R.string.type_your_reply_initial),
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
                    style = FLTextStyles.Body.regular,
                    modifier = Modifier
                            .padding(top = 32.dp)
                            .align(Alignment.Center)
            )
        }
    }

    /**
     * Tints with a fixed Color.LightGray, not a theme resource color, so the icon looks the same
     * in every theme.
     */
    val commentIcon: @Composable () -> Unit = {
        Icon(
                painter = painterResource(id = R.drawable.ic_blnc_comment),
                contentDescription = "",
                tint = Color.LightGray,
        )
    }

    /**
     * Shows the same are_you_sure string as confirmSecondText and confirmAgainText, so changing
     * that resource changes all three.
     */
    val confirmDeleteText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.are_you_sure))
    }

    val removeCommentText: @Composable () -> Unit = {
        Text(
                text = stringResource(id = R.string.remove_comment_alert_message),
        )
    }

    /**
     * Shows only a title string; the body text for this dialog comes from another slot.
     */
    val toxicCommentTitle: @Composable () -> Unit = {
        Text(
                text = stringResource(id = R.string.toxic_comment_confirmation_title),
        )
    }

    val confirmSecondText: @Composable () -> Unit = {
        Text(
                text = stringResource(id = R.string.are_you_sure),
        )
    }

    val blockUserText: @Composable () -> Unit = {
        Text(
                text = stringResource(id = R.string.block_user_alert_message),
        )
    }

    val confirmAgainText: @Composable () -> Unit = {
        Text(
                text = stringResource(id = R.string.are_you_sure),
        )
    }

    /**
     * Shows the alert message for reporting an author.
     */
    val reportAuthorText: @Composable () -> Unit = {
        Text(
                text = stringResource(id = R.string.report_author_alert_message),
        )
    }
}
