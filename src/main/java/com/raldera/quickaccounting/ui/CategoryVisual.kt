package com.raldera.quickaccounting.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** A category's look: icon and colours. */
data class CategoryVisual(val icon: ImageVector, val color: Color, val soft: Color)
