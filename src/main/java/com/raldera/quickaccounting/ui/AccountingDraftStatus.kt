/*
 * States a draft can be in; AccountingChatMessage.draftStatus holds one, or null.
 */
package com.raldera.quickaccounting.ui

enum class AccountingDraftStatus { Pending, Saving, Saved, Failed, Cancelled }
