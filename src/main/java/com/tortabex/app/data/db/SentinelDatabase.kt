/*
 * Declares the Room database that holds only FlaggedNotification rows and exposes its DAO, using
 * StringListConverter to store list columns as text.
 */
package com.tortabex.app.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.tortabex.app.data.model.FlaggedNotification
import com.tortabex.app.data.model.StringListConverter

@Database(entities = [FlaggedNotification::class], version = 1)
@TypeConverters(StringListConverter::class)
abstract class SentinelDatabase : RoomDatabase() {
    abstract fun flaggedNotificationDao(): FlaggedNotificationDao
}
