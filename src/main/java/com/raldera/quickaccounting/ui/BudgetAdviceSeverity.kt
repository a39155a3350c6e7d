/*
 * Three severity levels for budget advice, declared in order Normal, Warning, Danger.
 */
package com.raldera.quickaccounting.ui

enum class BudgetAdviceSeverity {
    Normal,
    Warning,
    Danger
}
