/*
 * Holds the text for a status item's menu entries and confirmation messages as composable lambdas.
 * Each one reads a string resource and renders it with Text. They are kept as vals in an object so
 * callers pass the same lambda instance every time.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R
import theme.text.TextStyles

object StatusItemComposables {

    /**
     * The lambdas with a RowScope receiver fill a row slot and all share the dropdown item text
     * style.
     */
    internal val CopyButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.copy_button), style = TextStyles.dropdownItem())
    }

    internal val FlagInappropriateLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.flag_inappropriate), style = TextStyles.dropdownItem())
    }

    internal val BlockUserConfirmLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.block_user_confirm_button), style = TextStyles.dropdownItem())
    }

    internal val HideConfirmLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.hide_confirm_button), style = TextStyles.dropdownItem())
    }

    internal val MoreButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.more_button), style = TextStyles.dropdownItem())
    }

    /**
     * These take no receiver and set no style, so their Text uses the default style.
     */
    internal val AreYouSureLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.are_you_sure))
    }

    internal val ReportAuthorAlertLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.report_author_alert_message))
    }

    internal val BlockUserAlertLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.block_user_alert_message))
    }

    internal val ShowLessMuteUserLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.show_less_mute_user))
    }
}
