/*
 * A ticket's status; serialized and cached by its constant name.
 */
package com.dortano.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class TicketStatus {
    OPEN,
    COMPLETED,
    VOID,
}
