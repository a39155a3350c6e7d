/*
 * Once the previous comparator ties, category candidates are ordered by the position that
 * categoryOrder maps to their category name, lowest first.
 */
package com.raldera.quickaccounting.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class DecideCategoryThenByCategoryOrder(
    private val previous: Comparator<QuickEntryParser.CategoryCandidate>,
    private val categoryOrder: Map<String, Int>
) : Comparator<QuickEntryParser.CategoryCandidate> {
    override fun compare(a: QuickEntryParser.CategoryCandidate, b: QuickEntryParser.CategoryCandidate): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        // A name missing from the map gets Int.MAX_VALUE, so unmapped categories sort after every
        // mapped one, and two unmapped ones tie.
        val aIndex = categoryOrder[a.category.name] ?: Int.MAX_VALUE
        val bIndex = categoryOrder[b.category.name] ?: Int.MAX_VALUE
        return compareValues(aIndex, bIndex)
    }
}
