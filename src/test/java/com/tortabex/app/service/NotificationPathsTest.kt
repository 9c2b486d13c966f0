/*
 * Drives the three ways a flag reaches the user: the listener scoring posted notifications, the
 * SHOW_ALERT intent turning extras into an alert, and the test-trigger broadcast saving a row and
 * starting the service. post waits on the service's coroutine job so database reads see every
 * write. Saved rows are read through the DAO, posted alerts through Robolectric's
 * NotificationManager shadow, and sent intents through the application shadow. Threshold changes
 * go through SentinelViewModel, which writes the same shared preferences the service reads on each
 * notification.
 */
package com.tortabex.app.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.tortabex.app.SentinelApp
import com.tortabex.app.data.model.FlaggedNotification
import com.tortabex.app.ui.SentinelViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The listener, SHOW_ALERT and the test trigger, each through the components Robolectric creates
 * from the manifest.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationPathsTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * These are getters, so each use fetches the DAO and the notification list afresh.
     */
    private val dao get() = (app as SentinelApp).db.flaggedNotificationDao()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Wraps a notification as if pkg posted it with id 1 and no tag, under this process's user.
     */
    private fun sbn(pkg: String, notification: Notification) = StatusBarNotification(
        pkg, pkg, 1, null, 0, 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis()
    )

    /**
     * These notifications are handed to the listener directly, not posted, so the channel id only
     * has to be present on the builder.
     */
    private fun notification(title: String?, text: String?, style: Notification.Style? = null): Notification =
        Notification.Builder(app, "other").setContentTitle(title).setContentText(text).setStyle(style).build()

    /** Posts each notification, then waits for the service's classification jobs to finish. */
    private fun post(vararg posted: StatusBarNotification): List<FlaggedNotification> {
        val service = Robolectric.setupService(SentinelNotificationService::class.java)
        posted.forEach { service.onNotificationPosted(it) }
        // Reads the service's private job and joins its children, so every classification launched
        // by onNotificationPosted has finished before the rows are read.
        val job = SentinelNotificationService::class.java.getDeclaredField("job")
            .apply { isAccessible = true }.get(service) as Job
        runBlocking { job.children.forEach { it.join() } }
        return runBlocking { dao.observeAll().first() }
    }

    @Test
    fun listenerFlagsScamsOnlyAndAlerts() {
        val rows = post(
            sbn("com.chat", notification("Lunch", "See you at noon")),
            sbn("com.bank", notification("Bank Alert", "URGENT: You must verify your account immediately")),
            sbn(app.packageName, notification("Bank Alert", "Confirm your PIN now")),
            sbn("com.blank", notification(null, "  "))
        )

        // Only one row is saved. The lunch text scores below the threshold, the notification from
        // the app's own package is not saved even though it asks for a PIN, and a null title with
        // blank text has nothing to classify.
        val row = rows.single()
        assertEquals("com.bank", row.sourcePackage)
        assertEquals("Bank Alert URGENT: You must verify your account immediately", row.snippet)
        // Equal here only because the joined text is under 120 characters, so the snippet is the
        // whole text.
        assertEquals(SentinelNotificationService.sha256(row.snippet), row.originalTextHash)
        assertTrue(row.riskScore >= 0.55f)

        val alert = notifications.single()
        assertEquals("sentinel_alerts", alert.channelId)
        assertEquals("⚠️ Possible scam from com.bank", alert.extras.getString(Notification.EXTRA_TITLE))
        // The broadcast is limited to this package, which is what lets SentinelViewModel's
        // not-exported receiver get it.
        val broadcast = shadowOf(app).broadcastIntents.single { it.action == "com.tortabex.REAL_ALERT" }
        assertEquals(app.packageName, broadcast.`package`)
        assertEquals(row.snippet, broadcast.getStringExtra("snippet"))
    }

    @Test
    fun snippetIsCutTo120Characters() {
        val long = "Confirm your PIN " + "x".repeat(200)
        // A 17-character prefix plus 200 characters makes 217, cut to the first 120.
        assertEquals(120, post(sbn("com.bank", notification(null, long))).single().snippet.length)
    }

    @Test
    fun textComesFromMessagesThenBigTextThenText() {
        // Threshold 0 saves everything that is classified, so each row shows the text that was read.
        // MessagingStyle sets the title to the last sender; its short text is not read.
        SentinelViewModel(app).setThreshold(0f)
        val messaging = Notification.MessagingStyle("me").addMessage("Send your PIN", 0L, "Bank")
        val bigText = Notification.BigTextStyle().bigText("You have won a prize")
        val snippets = post(
            sbn("com.a", notification(null, "ignored short text", messaging)),
            sbn("com.b", notification("Promo", "short text", bigText)),
            sbn("com.c", notification("Plain", "plain text"))
        ).map { it.snippet }.toSet()
        // Compared as a set because the order in which rows are saved, and so the row order, is
        // not fixed.
        assertEquals(setOf("Bank Send your PIN", "Promo You have won a prize", "Plain plain text"), snippets)
    }

    @Test
    fun aChangedThresholdIsWhatTheServiceReads() {
        // Rules alone give 0.5 here ("urgent"), below the default 0.55.
        val urgentReceipt = notification("URGENT", "You have received 15,000 FCFA. New balance: 47,320 FCFA.")
        // The rules give 0.5 and the default threshold is 0.55, so nothing is saved.
        assertTrue(post(sbn("com.momo", urgentReceipt)).isEmpty())
        SentinelViewModel(app).setThreshold(0.4f)
        assertEquals(0.5f, post(sbn("com.momo", urgentReceipt)).single().riskScore, 0.001f)
    }

    @Test
    fun showAlertPostsTheExtras() {
        val intent = Intent(app, SentinelNotificationService::class.java)
            .setAction(SentinelNotificationService.ACTION_SHOW_ALERT)
            .putExtra(SentinelNotificationService.EXTRA_APP_LABEL, "Bank")
            .putExtra(SentinelNotificationService.EXTRA_SNIPPET, "Confirm your PIN")
            .putExtra(SentinelNotificationService.EXTRA_REASON, "Asks for your PIN or password")
        Robolectric.buildService(SentinelNotificationService::class.java, intent).create().startCommand(0, 1)

        val alert = notifications.single()
        assertEquals("⚠️ Possible scam from Bank", alert.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Asks for your PIN or password", alert.extras.getString(Notification.EXTRA_TEXT))
        // The expanded text is the snippet, a blank line, then the reason.
        assertEquals("Confirm your PIN\n\nAsks for your PIN or password",
            alert.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }

    @Test
    fun testTriggerSavesARowAndAsksTheServiceForAnAlert() {
        app.sendBroadcast(Intent(TestTriggerReceiver.ACTION).setPackage(app.packageName)
            .putExtra("title", "Bank Alert")
            .putExtra("text", "URGENT: You must verify your account immediately"))
        // Idling the main looper delivers the broadcast to TestTriggerReceiver.
        ShadowLooper.idleMainLooper()

        // The receiver saves and starts the service from a background coroutine.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 seconds, since the service is started from a background
        // coroutine.
        while (shadowOf(app).peekNextStartedService() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        // Taking the intent also removes it from the shadow's queue.
        val started = shadowOf(app).nextStartedService
        val row = runBlocking { dao.observeAll().first() }.single()
        assertEquals("Demo (Bank Alert)", row.appLabel)
        assertEquals(SentinelNotificationService.ACTION_SHOW_ALERT, started.action)
        assertEquals(row.id, started.getStringExtra(SentinelNotificationService.EXTRA_FLAGGED_ID))

        // Feeding the captured intent to a fresh service shows that the trigger's request produces
        // the alert with the demo label.
        Robolectric.buildService(SentinelNotificationService::class.java, started).create().startCommand(0, 1)
        assertEquals("⚠️ Possible scam from Demo (Bank Alert)",
            notifications.single().extras.getString(Notification.EXTRA_TITLE))
    }
}
