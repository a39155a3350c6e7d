/*
 * Three home entry display modes, each carrying its display label.
 */
package com.raldera.quickaccounting.ui

internal enum class HomeEntryView(val label: String) {
    Minimal("超简约"),
    Simple("简约"),
    Detailed("详细")
}
