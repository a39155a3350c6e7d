/*
 * Tag filter choices: tagName is the tag to match, null for All.
 */
package com.raldera.quickaccounting.ui

internal enum class HomeTagFilter(val label: String, val tagName: String?) {
    All("全部", null),
    Essential("必要", "必要"),
    NonEssential("非必要", "非必要")
}
