/*
 * Holds a category's budget progress; remaining and exceeded are fixed at construction, while
 * ratio is stored as passed in.
 */
package com.raldera.quickaccounting.ui

/**
 * Progress of a category's budget.
 *
 * @property spent What was spent in that category.
 * @property budget The category's limit.
 * @property remaining Budget minus what was spent.
 * @property exceeded `true` when spending reached or passed the limit.
 */
data class CategoryBudgetProgress(
	val categoryName: String,
	val spent: Double,
	val budget: Double,
	val ratio: Double,
) {
	val remaining: Double = budget - spent
	/**
	 * Spent 100 against a budget of 100 counts as exceeded, with remaining 0.
	 */
	val exceeded: Boolean = spent >= budget
}
