/*
 * Turns a per-day span lambda into the (scope, index) form a lazy-grid span callback takes. It
 * passes the scope through unchanged and resolves the index through items.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Delegates to the caller's span lambda for the day cell at the given index.
private class CalendarMonthGridSpan(
	private val span: (LazyGridItemSpanScope, CalendarDay) -> GridItemSpan,
	private val items: List<CalendarDay>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
	override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
		span(scope, items[index])
}
