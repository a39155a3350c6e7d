/*
 * Offers two theme choices, light and dark, each carrying a display label.
 */
package com.raldera.quickaccounting.ui

internal enum class AppThemeOption(val label: String) {
    Light("白色"),
    Dark("黑色"),
}
