/*
 * Holds a category's budget progress; remaining and exceeded are fixed at construction, while
 * ratio is stored as passed in.
 */
package com.raldera.quickaccounting.ui

/**
 * Progreso de un presupuesto de categoría.
 *
 * @property spent Lo gastado en esa categoría.
 * @property budget El límite de la categoría.
 * @property remaining Presupuesto menos lo gastado.
 * @property exceeded `true` cuando el gasto alcanzó o superó el límite.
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
