/*
 * Immutable row holding one category's spent, budget, remaining amount and ratio, plus the icon
 * and color used to display it.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class DetailCategoryBudgetRow(
    val name: String,
    val spent: Double,
    val budget: Double,
    val remaining: Double,
    val ratio: Double,
    val icon: ImageVector,
    val color: Color
)
