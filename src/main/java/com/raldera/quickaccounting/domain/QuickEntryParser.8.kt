/*
 * Holds the value types the parser's steps pass around: matches carry a parsed value with start,
 * end and matched text, candidates carry a score and hit count, and decisions pair a chosen
 * category with a confidence score and warnings.
 */
package com.raldera.quickaccounting.domain

// Nested data holders of QuickEntryParser for amount, date, time and keyword
// matches, category candidates and decisions, score values, structured fields
// and transaction kind results.
object QuickEntryParser {
    /**
     * Private, so only code inside QuickEntryParser can build or read it, unlike the internal
     * types, which the whole module can use.
     */
    private data class Score(val reason: String, val score: Int)

    private data class DateMatch(
        val date: String,
        val start: Int,
        val end: Int,
        val text: String
    )

    internal data class AmountMatch(
        val amount: Double,
        val start: Int,
        val end: Int,
        val text: String,
        val priority: Int,
        val reason: String
    )

    internal data class TimeMatch(
        val time: String,
        val start: Int,
        val end: Int,
        val text: String
    )

    internal data class ApproximateTimeKeyword(
        val text: String,
        val time: String
    )

    private data class StructuredFields(
        val category: Category?,
        val item: String?,
        val note: String?,
        val tagIds: List<String>,
        val type: String?
    )

    private data class TransactionKindMatch(
        val kind: String,
        val needsReview: Boolean,
        val type: String,
        val warnings: List<String>
    )

    internal data class CategoryCandidate(
        val category: Category,
        val score: Int,
        val hitCount: Int
    )

    /**
     * Warnings default to an empty list, so a decision created without them carries none.
     */
    internal data class CategoryDecision(
        val category: Category,
        val confidenceScore: Int,
        val warnings: List<String> = emptyList()
    )
}
