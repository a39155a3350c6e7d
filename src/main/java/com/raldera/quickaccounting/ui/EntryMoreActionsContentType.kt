/*
 * Turns a content type function for each category into the lazy list's index-based content type
 * callback.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.Category

private class EntryMoreActionsContentType(
    private val contentType: ((Category) -> Any?),
    private val items: List<Category>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
