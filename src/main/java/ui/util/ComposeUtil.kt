/*
 * Builds an annotated string from a formatted string resource, tinting the inserted format
 * argument with a color resource when its position in the template can be found.
 */
package ui.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

import strings.formatArgIndex

object ComposeUtil {

    @Composable
    fun applyColorToStringWithFormatArg(colorId: Int, stringId: Int, formatArg: String): AnnotatedString {
        // The position is looked up in the raw, unformatted template, and a result of -1 is
        // treated as not found.
        val indexOfStyledText = formatArgIndex(stringResource(stringId))
        return when (indexOfStyledText) {
            -1 -> {
                // Without a position, the formatted text is returned with no styling.
                val annotatedStringWithStyle = AnnotatedString(
                    text = stringResource(stringId, formatArg)
                )
                annotatedStringWithStyle
            }
            else -> {
                val annotatedStringWithStyle = AnnotatedString(
                    text = stringResource(stringId, formatArg),
                    spanStyles = listOf(
                        AnnotatedString.Range(
                            item = SpanStyle(color = colorResource(colorId)),
                            start = indexOfStyledText,
                            end = indexOfStyledText + formatArg.length),
                    )
                )
                annotatedStringWithStyle
            }
        }
    }
}
