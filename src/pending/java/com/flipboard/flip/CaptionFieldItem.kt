/*
 * Renders one lazy-list item: an 8dp vertical spacer, then a row holding the user's avatar, an 8dp
 * gap, the caption input and a trailing 8dp gap. invoke builds the row node by hand. It opens
 * nested groups, creates or reuses a layout node, pushes the measure policy and composition locals
 * into it, applies the modifier and emits the children, then closes each group in reverse order.
 * The placeholder depends on the FlipStatus subtype and on displaySite, and caption edits leave
 * through a remembered CaptionInputCallback wrapping onCaptionInput.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.materializerOf
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import avatar.AvatarView
import flipboard.core.R
import model.FlipLog
import model.SourceType
import textinput.Flip
import theme.AppTextStyles

/**
 * Invoked as lazy item content with the item scope, the composer and a flags int p2; captionState
 * is the text shown, and onCaptionInput receives each edit.
 */
internal class CaptionFieldItem(
    private val imageUrl: String,
    private val userDisplayName: String,
    private val i: Int,
    private val status: FlipStatus,
    private val displaySite: String,
    private val imageInput: FlipLog,
    private val captionState: TextFieldValue,
    private val onCaptionInput: (TextFieldValue) -> Unit
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, p2: Int) {
        lazyItemScope.run {
            // When p2 masked with 81 equals 16 and the composer reports skipping, the item keeps
            // its earlier output and nothing below runs, trace calls included.
            if ((p2 and 81) == 16 && composer.skipping) {
                composer.skipToGroupEnd();
                return;
            }
            if (isTraceInProgress()) {
                traceEventStart(-517835712, p2, -1, "com.flipboard.flip.Content.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:168)");
            }
            Spacer(Modifier.height(8.dp), composer, 6);
            val rowModifier = Modifier.fillMaxWidth()
            // Row with vertically centered children, laid out inline
            composer.startReplaceableGroup(693286680)
            val measurePolicy = rowMeasurePolicy(Arrangement.Start, Alignment.CenterVertically, composer, 48)
            composer.startReplaceableGroup(-1323940314)
            val density = composer.consume(LocalDensity)
            val layoutDirection = composer.consume(LocalLayoutDirection)
            val viewConfiguration = composer.consume(LocalViewConfiguration)
            val constructor = ComposeUiNode.Constructor
            val materializer = materializerOf(rowModifier)
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // The node is created on first composition; on recomposition the existing node in this
            // slot is reused.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            composer.disableReusing()
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(density, ComposeUiNode.SetDensity)
            updater.set(layoutDirection, ComposeUiNode.SetLayoutDirection)
            updater.set(viewConfiguration, ComposeUiNode.SetViewConfiguration)
            composer.enableReusing()
            materializer.invoke(SkippableUpdater(composer), composer, 0)
            composer.startReplaceableGroup(2058660585)
            // The avatar flags combine 3078 with bits of i shifted right by 3 and masked with 112
            // and 896; for i = 0 the value is 3078.
            AvatarView.userAvatar(40.dp, imageUrl, userDisplayName, Modifier.padding(vertical = 8.dp), 0L, 0.0f, false, null, composer, i shr 3 and 112 or 3078 or (i shr 3 and 896), 240);
            Spacer(Modifier.width(8.dp), composer, 6);
            // Example: a ProcessingImage status picks the image placeholder. For a status outside
            // the listed subtypes, a displaySite equal to the name of SourceType.flipboard gives
            // the default placeholder, and any other value gives the external one.
            val placeholderId = when (status) {
                is FlipStatus.ImageWithText -> R.string.flip_compose_caption_placeholder_with_image_text
                is FlipStatus.SelectedWebsite, is FlipStatus.FetchingError, is FlipStatus.LinkPreview ->
                    R.string.flip_compose_caption_placeholder_link
                is FlipStatus.SelectedImage, is FlipStatus.ProcessingImage, is FlipStatus.UploadedImage ->
                    R.string.flip_compose_caption_placeholder_image
                else -> if (displaySite != SourceType.flipboard.name) R.string.flip_compose_caption_placeholder_external
                else R.string.flip_compose_caption_placeholder_default
            }
            val captionModifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)
            val placeholder = stringResource(placeholderId, composer, 0)
            val textStyle = AppTextStyles.Body.style()
            composer.startReplaceableGroup(1157296644);
            // A new callback object is built only when onCaptionInput changed or nothing is
            // remembered yet (Composer.Empty), so Flip gets the same instance across
            // recompositions.
            val changed = composer.changed(onCaptionInput);
            var obj = composer.rememberedValue();
            if (changed || obj == Composer.Empty) {
                obj = CaptionInputCallback(onCaptionInput);
                composer.updateRememberedValue(obj);
            }
            composer.endReplaceableGroup();
            // Flip's flags are (i shr 15 and 896) or 24646, so i = 0 gives 24646.
            Flip(captionModifier, imageInput, captionState, obj as (TextFieldValue) -> Unit, 20,
                textStyle, 0L, 0L, 0L, false, null, false, placeholder, false,
                null, null, composer, (i shr 15 and 896) or 24646, 3072, 53184);
            Spacer(Modifier.width(8.dp), composer, 6);
            // Closes the content group, then the row node, the node setup group and the outer
            // group, the reverse of their opening order.
            composer.endReplaceableGroup()
            composer.endNode()
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd();
            }}
    }
}
