/*
 * Room database of the ticket table and of the item, customer and commodity tables that the ticket
 * search joins; its columns use the companion converters in TypeConverters.
 */
package com.dortano.offline.database.cache

import androidx.room.Database
import androidx.room.RoomDatabase
import com.dortano.offline.database.cache.dao.TicketDao
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.CustomerEntity
import com.dortano.offline.database.cache.model.ItemEntity
import com.dortano.offline.database.cache.model.TicketEntity
import com.dortano.offline.database.converter.TypeConverters

/**
 * The local cache; build it with Room's builder and the bundled SQLite driver.
 */
@Database(
    entities = [TicketEntity::class, ItemEntity::class, CustomerEntity::class, CommodityEntity::class],
    version = 1,
    exportSchema = false,
)
@androidx.room.TypeConverters(TypeConverters.Companion::class)
abstract class CacheDatabase : RoomDatabase() {
    abstract fun ticketDao(): TicketDao
}
