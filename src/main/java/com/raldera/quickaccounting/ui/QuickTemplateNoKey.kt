/*
 * A function object that maps every element to null.
 */
package com.raldera.quickaccounting.ui

private object QuickTemplateNoKey : (Any) -> Any? { override fun invoke(p1: Any): Any? = null }
