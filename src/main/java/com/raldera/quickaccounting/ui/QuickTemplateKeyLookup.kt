/*
 * Turns an element key selector into one that takes an index into items.
 */
package com.raldera.quickaccounting.ui

private class QuickTemplateKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
