/*
 * Orders pairs of a keyword and a value by the value alone, ascending, using the natural order
 * that the Comparable bound on T requires.
 */
package com.raldera.quickaccounting.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class ExtractApproximateTimeBySecond<T : Comparable<T>> : Comparator<Pair<QuickEntryParser.ApproximateTimeKeyword, T>> {
    override fun compare(
        a: Pair<QuickEntryParser.ApproximateTimeKeyword, T>,
        b: Pair<QuickEntryParser.ApproximateTimeKeyword, T>
    ): Int = compareValues(a.second, b.second)
}
