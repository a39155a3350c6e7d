/*
 * A function object that maps every element to null.
 */
package com.raldera.quickaccounting.ui

private object QuickTemplateNoKey : (Any) -> Any? { override fun invoke(item: Any): Any? = null }
