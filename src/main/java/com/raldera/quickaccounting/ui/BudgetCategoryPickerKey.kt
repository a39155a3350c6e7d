/*
 * Turns a key function for each option into the index-based key a lazy grid asks for.
 */
package com.raldera.quickaccounting.ui

private class BudgetCategoryPickerKey(
    private val key: ((BudgetCategoryOption) -> Any),
    private val items: List<BudgetCategoryOption>,
) : ((Int) -> Any) {
    /**
     * An index outside items throws, as List.get does.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
