/*
 * Holds the app's user preferences in one immutable value whose defaults form a complete starting
 * configuration: a monthly budget of 3000.0, empty planned, savings and category budget lists, and
 * assistant quick inputs and templates from their default factory functions.
 */
package com.raldera.quickaccounting.domain

/**
 * As a data class it changes through copy(), so updating one setting keeps every other field as it
 * was.
 */
data class AppSettings(
    val monthlyBudget: Double = 3000.0,
    val plannedBudgetItems: List<PlannedBudgetItem> = emptyList(),
    val savingsPlans: List<SavingsPlanItem> = emptyList(),
    val categoryBudgets: List<CategoryBudget> = emptyList(),
    val quickSaveNeedsReview: Boolean = true,
    val quickEntryAlwaysUseAi: Boolean = false,
    val notificationEnabled: Boolean = false,
    val autoCheckUpdates: Boolean = true,
    val dailyBudgetCarryoverEnabled: Boolean = true,
    val dailyBudgetMin: Double = 0.0,
    val dailyBudgetMax: Double = 0.0,
    val autoDailyBudgetMax: Boolean = false,
    val assistantQuickInputs: List<String> = defaultAssistantQuickInputs(),
    val quickTemplates: List<QuickTemplateItem> = defaultQuickTemplates(),
    val homeDashboardVisible: Boolean = true,
    val homeDashboardStyle: String = "upgraded",
    val homeDashboardRow1Visible: Boolean = true,
    val homeDashboardRow2Visible: Boolean = true,
    val homeDashboardRow3Visible: Boolean = true,
    val homeDailyBudgetCardVisible: Boolean = true,
    val homeSavingCardVisible: Boolean = true
)
