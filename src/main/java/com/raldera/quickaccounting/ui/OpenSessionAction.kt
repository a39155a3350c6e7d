/*
 * A function object that calls the open-session callback with the session it captured when it was
 * constructed.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.AssistantSession

internal class OpenSessionAction(
    private val onOpenSession: (AssistantSession) -> Unit,
    private val session: AssistantSession,
) : () -> Unit {
    override fun invoke() {
        onOpenSession(session)
    }
}
