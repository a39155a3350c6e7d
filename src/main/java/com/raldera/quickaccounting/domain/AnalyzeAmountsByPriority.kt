/*
 * Orders amount matches by ascending priority, lowest first, and can be the base key that
 * tie-breaking comparators refine.
 */
package com.raldera.quickaccounting.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class AnalyzeAmountsByPriority : Comparator<QuickEntryParser.AmountMatch> {
    override fun compare(a: QuickEntryParser.AmountMatch, b: QuickEntryParser.AmountMatch): Int = compareValues(a.priority, b.priority)
}
