package dialogs

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R

/**
 * An alert with a confirm and a dismiss button. Tapping outside or pressing back calls
 * [onDismissRequest]; the dismiss button calls [onDismissClick], which is the same by default.
 */
@Composable
fun ConfirmationDialog(
    onDismissRequest: () -> Unit,
    confirmText: String,
    onConfirmClick: () -> Unit,
    dismissText: String,
    onDismissClick: () -> Unit = onDismissRequest,
    title: (@Composable () -> Unit)? = null,
    text: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = onConfirmClick) { Text(confirmText.uppercase(), color = colorResource(R.color.brand_red)) }
        },
        dismissButton = {
            TextButton(onClick = onDismissClick) { Text(dismissText.uppercase(), color = colorResource(R.color.text_primary)) }
        },
        title = title,
        text = text,
    )
}
