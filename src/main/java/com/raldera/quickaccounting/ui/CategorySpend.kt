package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.BookkeepingEntry

/** Gasto de una categoría: nombre, monto total, número de entradas y las entradas en sí. */
internal data class CategorySpend(
	val name: String,
	val amount: Double,
	val count: Int,
	val entries: List<BookkeepingEntry>,
)
