/*
 * Lists what an instruction about a draft can resolve to, including leaving it unchanged.
 */
package com.raldera.quickaccounting.ui

enum class AccountingDraftInstructionAction {
    Confirm,
    Cancel,
    Update,
    Delete,
    NoChange
}
