/*
 * Wraps each kind of row id in its own inline class, so an id of one table cannot be passed where
 * another's is expected, while at runtime it is mostly the bare UUID. Each serializes through the
 * contextual UUID serializer, so the Json in use needs the module from SerializersModuleProvider.
 */
package com.dortano.core.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

// Each id serializes as its UUID and prints as the bare UUID, which is what the client's filters
// send.

@Serializable
@JvmInline
value class AccountId(@Contextual val value: UUID) {
    /**
     * Without this override a value class prints as AccountId(value=…); with it, string templates
     * and filters get the plain UUID text.
     */
    override fun toString() = value.toString()
}

@Serializable
@JvmInline
value class CategoryId(@Contextual val value: UUID) {
    override fun toString() = value.toString()
}

@Serializable
@JvmInline
value class CommodityId(@Contextual val value: UUID) {
    override fun toString() = value.toString()
}

@Serializable
@JvmInline
value class CustomerId(@Contextual val value: UUID) {
    override fun toString() = value.toString()
}

@Serializable
@JvmInline
value class QuickWordId(@Contextual val value: UUID) {
    override fun toString() = value.toString()
}

@Serializable
@JvmInline
value class BillOfLadingId(@Contextual val value: UUID) {
    override fun toString() = value.toString()
}

@Serializable
@JvmInline
value class BusinessClientId(@Contextual val value: UUID) {
    override fun toString() = value.toString()
}

@Serializable
@JvmInline
value class ItemId(@Contextual val value: UUID) {
    override fun toString() = value.toString()
}

@Serializable
@JvmInline
value class PackageId(@Contextual val value: UUID) {
    override fun toString() = value.toString()
}

/**
 * CreateItem writes this type into the account_id column.
 */
@Serializable
@JvmInline
value class StoreId(@Contextual val value: UUID) {
    override fun toString() = value.toString()
}

@Serializable
@JvmInline
value class TicketId(@Contextual val value: UUID) {
    override fun toString() = value.toString()
}

/**
 * UserRoleDTO reads user_id straight into this type.
 */
@Serializable
@JvmInline
value class UserId(@Contextual val value: UUID) {
    override fun toString() = value.toString()
}

@Serializable
@JvmInline
value class VehicleId(@Contextual val value: UUID) {
    override fun toString() = value.toString()
}
