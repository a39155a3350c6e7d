/*
 * Immutable pairing of comparison text with the color to show it in.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.ui.graphics.Color

private data class ExpenseComparison(
    val text: String,
    val color: Color
)
