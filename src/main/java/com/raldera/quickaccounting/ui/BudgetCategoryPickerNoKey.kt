/*
 * Key function for budget category options that returns null for every option.
 */
package com.raldera.quickaccounting.ui

private object BudgetCategoryPickerNoKey : ((BudgetCategoryOption) -> Nothing?) {
    override fun invoke(option: BudgetCategoryOption): Nothing? = null
}
