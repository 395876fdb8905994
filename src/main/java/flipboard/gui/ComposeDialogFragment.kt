/*
 * Hosts Compose content in a dialog fragment. onCreate picks a full-screen theme with no title,
 * and onCreateView returns a ComposeView that draws the subclass's dialogContent inside
 * FlipboardTheme.
 */
package flipboard.gui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import ui.theme.FlipboardTheme

/** A full-screen dialog whose whole content is [dialogContent], in the app's Compose theme. */
abstract class ComposeDialogFragment : DialogFragment() {
    abstract val dialogContent: @Composable () -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DialogFragment reads the style when it builds its dialog, so setStyle must run before
        // that, as it does here.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).apply { setContent { FlipboardTheme(dialogContent) } }
}
