/*
 * Breaks the previous comparator's ties on amount matches by putting shorter text first. With
 * earlier keys equal, "12" (two characters) sorts before "12.5" (four).
 */
package com.raldera.quickaccounting.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class AnalyzeAmountsThenByTextLength(private val previous: Comparator<QuickEntryParser.AmountMatch>) : Comparator<QuickEntryParser.AmountMatch> {
    override fun compare(a: QuickEntryParser.AmountMatch, b: QuickEntryParser.AmountMatch): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        return compareValues(a.text.length, b.text.length)
    }
}
