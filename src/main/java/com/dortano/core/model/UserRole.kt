package com.dortano.core.model

/**
 * A user's role; [id] is what the user_role table's role_id holds.
 */
enum class UserRole(val id: Int) {
    /**
     * The ids are given explicitly, so reordering the constants is harmless, but renumbering
     * changes which role_id each role matches.
     */
    ADMIN(1),
    WEIGHMASTER(2),
    CASHIER(3),
}
