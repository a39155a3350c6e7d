package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.BookkeepingEntry

/** A category's spending: name, total amount, number of entries and the entries themselves. */
internal data class CategorySpend(
	val name: String,
	val amount: Double,
	val count: Int,
	val entries: List<BookkeepingEntry>,
)
