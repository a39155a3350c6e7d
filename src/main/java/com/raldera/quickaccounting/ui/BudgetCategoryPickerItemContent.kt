/*
 * Draws the grid item at an index as a BudgetCategoryPickerItem.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class BudgetCategoryPickerItemContent(
    private val items: List<BudgetCategoryOption>,
    private val onCategoryClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val option = items[index]
        // Clicking it reports only the option's categoryName to onCategoryClick, not the whole
        // option.
        BudgetCategoryPickerItem(
            option = option,
            onClick = {
                onCategoryClick(option.categoryName)
            },
        )
    }
}
