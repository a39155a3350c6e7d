/*
 * Turns a key function for each category into the index-based key a lazy list asks for.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.Category

private class EntryMoreActionsKey(
    private val key: ((Category) -> Any),
    private val items: List<Category>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(items[index])
}
