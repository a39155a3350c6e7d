/*
 * Holds a label, background and tone colors, and an icon for presenting one server action.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class ServerActionTone(
    val label: String,
    val background: Color,
    val tone: Color,
    val icon: ImageVector,
)
