/*
 * Defines one stored row per flagged notification, keyed by a string id; userFeedback starts null
 * and is later set through updateFeedback.
 */
package com.tortabex.app.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "flagged_notifications")
data class FlaggedNotification(
    @PrimaryKey val id: String,
    val sourcePackage: String,
    val appLabel: String,
    val timestamp: Long,
    val originalTextHash: String,
    val snippet: String,
    val riskScore: Float,
    val reasonTags: List<String>,
    val userFeedback: String? = null
)
