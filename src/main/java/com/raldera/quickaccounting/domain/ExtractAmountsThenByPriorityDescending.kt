/*
 * For amount matches the previous comparator ties, such as two starting at the same index, the
 * higher priority comes first because b is compared before a.
 */
package com.raldera.quickaccounting.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class ExtractAmountsThenByPriorityDescending(private val previous: Comparator<QuickEntryParser.AmountMatch>) : Comparator<QuickEntryParser.AmountMatch> {
    override fun compare(a: QuickEntryParser.AmountMatch, b: QuickEntryParser.AmountMatch): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        return compareValues(b.priority, a.priority)
    }
}
