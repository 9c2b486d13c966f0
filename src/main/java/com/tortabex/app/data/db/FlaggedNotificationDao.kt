/*
 * Defines the Room queries over the flagged_notifications table: inserts that overwrite a row with
 * the same id, a newest-first live list, live counts since a timestamp, and feedback updates by
 * id.
 */
package com.tortabex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tortabex.app.data.model.FlaggedNotification
import kotlinx.coroutines.flow.Flow

@Dao
interface FlaggedNotificationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(notification: FlaggedNotification)

    @Query("SELECT * FROM flagged_notifications ORDER BY timestamp DESC")
    fun observeAll(): Flow<List<FlaggedNotification>>

    /**
     * Counts only rows scoring at or above 0.7, and the Flow emits again whenever the table
     * changes.
     */
    @Query("SELECT COUNT(*) FROM flagged_notifications WHERE riskScore >= 0.7 AND timestamp >= :since")
    fun countScamsSince(since: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM flagged_notifications WHERE timestamp >= :since")
    fun countAllSince(since: Long): Flow<Int>

    @Query("UPDATE flagged_notifications SET userFeedback = :feedback WHERE id = :id")
    suspend fun updateFeedback(id: String, feedback: String?)
}
