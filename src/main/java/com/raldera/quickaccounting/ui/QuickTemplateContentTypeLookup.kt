/*
 * Maps an index to its element's content type; the selector may return null.
 */
package com.raldera.quickaccounting.ui

private class QuickTemplateContentTypeLookup(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
