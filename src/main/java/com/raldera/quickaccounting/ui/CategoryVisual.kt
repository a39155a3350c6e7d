package com.raldera.quickaccounting.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Representación visual (icono + colores) de una categoría. */
data class CategoryVisual(val icon: ImageVector, val color: Color, val soft: Color)
