/*
 * Keeps the previous order of category candidates and puts more hits first on a tie. With equal
 * scores, hitCount 3 sorts before hitCount 1.
 */
package com.raldera.quickaccounting.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class DecideCategoryThenByHitCountDescending(private val previous: Comparator<QuickEntryParser.CategoryCandidate>) : Comparator<QuickEntryParser.CategoryCandidate> {
    override fun compare(a: QuickEntryParser.CategoryCandidate, b: QuickEntryParser.CategoryCandidate): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        return compareValues(b.hitCount, a.hitCount)
    }
}
