/*
 * Comparator that puts later-dated bookkeeping entries before earlier ones.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.BookkeepingEntry

// Orders entries newest first by date.
class LoginSortedByDescending : Comparator<BookkeepingEntry> {
    /**
     * Passing b before a reverses compareValues, so the later date compares as smaller and sorts
     * first.
     */
    override fun compare(a: BookkeepingEntry, b: BookkeepingEntry): Int =
        compareValues(b.date, a.date)
}
