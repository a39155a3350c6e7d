/*
 * Carries one tag name with a Double amount and an integer count.
 */
package com.raldera.quickaccounting.ui

data class TagSpend(val tagName: String, val amount: Double, val count: Int)
