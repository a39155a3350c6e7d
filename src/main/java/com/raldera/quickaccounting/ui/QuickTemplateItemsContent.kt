/*
 * Draws one quick-template row as a bordered card with a category icon, the label, a
 * category-and-amount line, and edit and delete buttons. Each instance holds a list snapshot and
 * two MutableStates owned outside it, and one call draws the row at one index. The edit button
 * passes the row's item and the editing state to editQuickTemplate. The delete button passes the
 * item, the list state and the editing state to deleteQuickTemplate, so both actions change shared
 * state instead of anything here.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.raldera.quickaccounting.domain.QuickTemplateItem
import com.raldera.quickaccounting.ui.theme.ExpenseSoft

internal class QuickTemplateItemsContent(
    private val items: List<QuickTemplateItem>,
    private val palette: AppPalette,
    private val itemsState: MutableState<List<QuickTemplateItem>>,
    private val editingTemplateState: MutableState<QuickTemplateItem?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException, so
        // callers must size their list from this same snapshot.
        val item = items[index]
        Surface(shape = RoundedCornerShape(16.dp), color = palette.row, border = BorderStroke(1.dp, palette.divider)) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                EntryCategoryIcon(item.category)
                // Weight 1f gives the text column all width left after the icon and the two 34dp
                // buttons, so a long label is cut to one line with an ellipsis and never pushes
                // the buttons off the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(item.label, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${item.category} · ¥${money(item.amount)}", color = palette.muted, fontSize = 12.sp)
                }
                Surface(noRippleClickable(Modifier.size(34.dp), onClick = { editQuickTemplate(item, editingTemplateState) }), shape = RoundedCornerShape(12.dp), color = palette.chip) { Icon(Icons.Rounded.Edit, null, modifier = Modifier.padding(7.dp)) }
                // Delete also gets the editing state, so it can act on the template being edited.
                Surface(
                    noRippleClickable(
                        Modifier.size(34.dp),
                        onClick = { deleteQuickTemplate(item, itemsState, editingTemplateState) },
                    ),
                    shape = RoundedCornerShape(12.dp),
                    color = ExpenseSoft,
                ) { Icon(Icons.Rounded.Close, null, tint = palette.muted, modifier = Modifier.padding(7.dp)) }
            }
        }
    }
}
