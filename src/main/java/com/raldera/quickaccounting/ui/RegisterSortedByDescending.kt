/*
 * Comparator that orders bookkeeping entries by date with the latest first, the same as the login
 * ordering.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.BookkeepingEntry

class RegisterSortedByDescending : Comparator<BookkeepingEntry> {
    /**
     * Swapping a and b inverts the natural date order.
     */
    override fun compare(a: BookkeepingEntry, b: BookkeepingEntry): Int =
        compareValues(b.date, a.date)
}
