/*
 * Ranks amount candidates from highest score to lowest by passing b's score before a's to
 * compareValues.
 */
package com.raldera.quickaccounting.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class AnalyzeAmountsByScoreDescending : Comparator<AmountCandidate> {
    override fun compare(a: AmountCandidate, b: AmountCandidate): Int = compareValues(b.score, a.score)
}
