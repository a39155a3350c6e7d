package com.raldera.quickaccounting.ui

/** One bar of a bar chart: label and amount. */
private data class ChartBar(val label: String, val amount: Double)
