/*
 * Draws the ranking picker inside an exposed dropdown box. A full-width row shows a fixed caption
 * and the presenter's label for selectedKey. Below it sits the dropdown, whose open state is read
 * from selectedState. The same MutableState goes to the dismiss action and to RankingMenuContent,
 * so both act on one shared open flag. Keys, onSelect, changed and presenter pass straight through
 * to RankingMenuContent, which builds the item list.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ExposedDropdownMenuBoxScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import filter.RankingKey
import typography.AppTypography

@OptIn(ExperimentalMaterialApi::class)
internal class RankingOptionMenuContent(
    private val selectedState: MutableState<Boolean>,
    private val presenter: CustomFeedPresenter,
    private val selectedKey: RankingKey,
    private val keys: List<RankingKey>,
    private val onSelect: (RankingKey) -> Unit,
    private val changed: Int
) {

    // Shows the current sorting option and the dropdown listing the available ones.
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        val rowModifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)

        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Sorting Option:",
                color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                style = AppTypography.LabelStyles.label()
            )
            // weight is a RowScope modifier, so this line must stay inside the Row; it lets the
            // label fill whatever width the caption leaves.
            val labelModifier = Modifier.padding(horizontal = 8.dp).weight(1f, fill = true)
            Text(
                text = presenter.getRankingLabel(selectedKey),
                modifier = labelModifier,
                color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                style = AppTypography.ValueStyles.selectedValue()
            )
        }

        val expanded = selectedState.value
        // Keying on selectedState keeps one dismiss callback across recompositions and rebuilds it
        // only when a different state object is passed in.
        val onDismiss = remember(selectedState) { ClearFlagAction(selectedState) }

        scope.ExposedDropdownMenu(
            expanded,
            onDismiss
        ) {
            RankingMenuContent(keys, selectedState, onSelect, changed, presenter)(this)
        }
    }
}
