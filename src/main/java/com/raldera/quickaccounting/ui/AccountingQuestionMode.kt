/*
 * Three private question kinds: expense, income or balance, usable only in this file.
 */
package com.raldera.quickaccounting.ui

private enum class AccountingQuestionMode { Expense, Income, Balance }
