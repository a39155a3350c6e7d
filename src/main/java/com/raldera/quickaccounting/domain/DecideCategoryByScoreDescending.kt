/*
 * Ranks category candidates by score, highest first, by comparing b's score against a's rather
 * than a's against b's.
 */
package com.raldera.quickaccounting.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class DecideCategoryByScoreDescending : Comparator<QuickEntryParser.CategoryCandidate> {
    override fun compare(a: QuickEntryParser.CategoryCandidate, b: QuickEntryParser.CategoryCandidate): Int = compareValues(b.score, a.score)
}
