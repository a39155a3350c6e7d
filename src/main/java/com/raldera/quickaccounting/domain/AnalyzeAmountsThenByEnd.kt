/*
 * Refines a previous amount-match comparator. Its result stands whenever it is nonzero, and only a
 * tie falls through to ascending end position.
 */
package com.raldera.quickaccounting.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class AnalyzeAmountsThenByEnd(private val previous: Comparator<QuickEntryParser.AmountMatch>) : Comparator<QuickEntryParser.AmountMatch> {
    override fun compare(a: QuickEntryParser.AmountMatch, b: QuickEntryParser.AmountMatch): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        return compareValues(a.end, b.end)
    }
}
