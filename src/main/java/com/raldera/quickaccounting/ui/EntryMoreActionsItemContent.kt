/*
 * Draws one row per category in an entry's more-actions list, so the user can move the entry to
 * another category.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.runtime.Composable

import com.raldera.quickaccounting.domain.BookkeepingEntry
import com.raldera.quickaccounting.domain.Category

internal class EntryMoreActionsItemContent(
    private val items: List<Category>,
    private val entry: BookkeepingEntry,
    private val onUpdateEntry: (BookkeepingEntry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // A row counts as selected when its category name equals the entry's categoryName, so two
        // categories with the same name would both match.
        val selected = entry.categoryName == category.name
        // The selected row shows a check mark in place of the category icon, while its tint stays
        // the category colour.
        val icon = if (selected) Icons.Rounded.CheckCircle else categoryVisual(category.name).icon
        // The subtitle labels the selected row as the current category and offers the other rows
        // as a change to their name.
        EntryMoreActionRow(
            icon = icon,
            title = category.name,
            subtitle = if (selected) "当前分类" else "改为${category.name}",
            tint = categoryVisual(category.name).color,
            onClick = {
                if (!selected) {
                    // Clicking the selected row does nothing, and any other row sends the entry
                    // with its new category to onUpdateEntry.
                    onUpdateEntry(entry.withCategory(category))
                }
            },
        )
    }
}
