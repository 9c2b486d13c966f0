/*
 * Checks the DAO's newest-first ordering, replace-on-insert, feedback updates and weekly counts
 * against the database SentinelApp opens under Robolectric.
 */
package com.tortabex.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.tortabex.app.SentinelApp
import com.tortabex.app.data.model.FlaggedNotification
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.math.nextUp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The database as SentinelApp opens it, through SentinelDatabase_Impl and the committed DAO.
 */
@RunWith(RobolectricTestRunner::class)
class StorageTest {

    private val dao = ApplicationProvider.getApplicationContext<Application>().let { it as SentinelApp }
        .db.flaggedNotificationDao()

    /**
     * Defaults to risk 0.8, above the scam line, with the hash and snippet derived from the id so
     * rows stay distinct.
     */
    private fun row(id: String, timestamp: Long, tags: List<String> = emptyList(), feedback: String? = null, risk: Float = 0.8f) =
        FlaggedNotification(id, "com.chat", "Chat", timestamp, "hash-$id", "snippet $id", risk, tags, feedback)

    @Test
    fun rowsComeBackNewestFirstAndFeedbackUpdatesOneRow() = runBlocking {
        // Inserted oldest first, so the newest-first order can only come from the timestamp.
        dao.insert(row("old", 1_000, listOf("Asks for your PIN or password", "Urgency")))
        dao.insert(row("new", 2_000))
        val rows = dao.observeAll().first()
        assertEquals(listOf("new", "old"), rows.map { it.id })
        assertEquals(listOf("Asks for your PIN or password", "Urgency"), rows[1].reasonTags)
        // A blank tag column reads back as an empty list.
        assertEquals(emptyList<String>(), rows[0].reasonTags)

        // Same id with a later timestamp: the row is replaced, not added, and moves to the front.
        dao.insert(row("old", 3_000, feedback = "read"))
        assertEquals(listOf("old", "new"), dao.observeAll().first().map { it.id })

        dao.updateFeedback("new", "marked_safe")
        // An unknown id updates nothing, so the map still holds exactly two rows.
        dao.updateFeedback("unknown", "read")
        val byId = dao.observeAll().first().associateBy { it.id }
        assertEquals(2, byId.size)
        assertEquals("marked_safe", byId.getValue("new").userFeedback)
        assertEquals("read", byId.getValue("old").userFeedback)

        // A null feedback clears it, and the shared statement is usable again afterwards.
        dao.updateFeedback("new", null)
        dao.updateFeedback("old", "marked_safe")
        val cleared = dao.observeAll().first().associateBy { it.id }
        assertEquals(null, cleared.getValue("new").userFeedback)
        assertEquals("marked_safe", cleared.getValue("old").userFeedback)
    }

    @Test
    fun weeklyCountsIncludeTheBoundAndScamsNeedARiskOfAtLeastPointSeven() = runBlocking {
        dao.insert(row("before", 999))
        dao.insert(row("at-bound", 1_000))
        dao.insert(row("low", 1_001, risk = 0.69f))
        // 0.7f is bound as the double 0.69999998, so the first Float above it is the one at the line.
        dao.insert(row("at-scam-line", 1_002, risk = 0.7f.nextUp()))
        dao.insert(row("safe", 1_003, feedback = "marked_safe"))
        // Timestamp 999 is excluded and 1000 included, so at-bound, low, at-scam-line and safe
        // make 4.
        assertEquals(4, dao.countAllSince(1_000).first())
        // Only low, at 0.69, falls below the line. Safe still counts, so marked_safe feedback does
        // not remove a row from the scam count.
        assertEquals(3, dao.countScamsSince(1_000).first())
    }
}
