/*
 * Bundles a bookkeeping entry with its amount candidates and ignored numbers.
 */
package com.raldera.quickaccounting.domain

data class ParsedQuickEntry(
    val amountCandidates: List<AmountCandidate>,
    val entry: BookkeepingEntry,
    val ignoredNumbers: List<IgnoredNumber>
)
