/*
 * Enumerates the statistics view modes, each carrying its display label.
 */
package com.raldera.quickaccounting.ui

enum class StatsMode(val label: String) {
    Daily("日常"),
    Month("月统计"),
    Year("年统计"),
    Custom("自定义"),
}
