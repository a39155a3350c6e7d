/*
 * Key function for more-actions categories that returns null for every category.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.Category

private object EntryMoreActionsNoKey : ((Category) -> Nothing?) {
    override fun invoke(category: Category): Nothing? = null
}
