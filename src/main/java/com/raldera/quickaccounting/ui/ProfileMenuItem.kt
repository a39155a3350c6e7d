/*
 * Holds the text, icon, tint and target destination for one entry of a profile menu.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class ProfileMenuItem(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val tint: Color,
    val destination: ProfileDestination,
)
