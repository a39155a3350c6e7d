/*
 * Turns a content type function for each option into the lazy grid's index-based content type
 * callback.
 */
package com.raldera.quickaccounting.ui

private class BudgetCategoryPickerContentType(
    private val contentType: ((BudgetCategoryOption) -> Any?),
    private val items: List<BudgetCategoryOption>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
