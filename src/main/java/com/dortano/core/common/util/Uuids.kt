package com.dortano.core.common.util

import java.util.UUID

/**
 * Unlike UuidSerializer, text that is not a UUID gives null here instead of throwing.
 */
object Uuids {
    /** The UUID that [text] holds, or null where it holds none. */
    fun parse(text: String): UUID? = runCatching { UUID.fromString(text) }.getOrNull()
}
