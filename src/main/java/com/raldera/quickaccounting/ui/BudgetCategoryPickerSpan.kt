/*
 * Turns a span function for each option into the lazy grid's index-based span callback by looking
 * up the option at each index.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class BudgetCategoryPickerSpan(
    private val span: (LazyGridItemSpanScope.(BudgetCategoryOption) -> GridItemSpan),
    private val items: List<BudgetCategoryOption>,
) : ((LazyGridItemSpanScope, Int) -> GridItemSpan) {
    /**
     * The grid's span scope is passed on as the receiver, so the span function can still read the
     * line span limits.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
