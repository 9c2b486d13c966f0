/*
 * Watches notifications posted by other apps, scores their combined title and body text, and
 * handles those at or above a user-adjustable threshold by storing a hashed record, posting a
 * high-priority local alert and broadcasting the result inside the app. onCreate must run first,
 * because it builds the classification engine and the alert channel that later alerts post into.
 * Scoring, storage and alerting run on a background coroutine scope, which onDestroy cancels.
 * onStartCommand is a second path that posts the same kind of alert straight from intent extras,
 * with no classification.
 */
package com.tortabex.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import androidx.core.app.NotificationCompat

import com.tortabex.app.SentinelApp
import com.tortabex.app.data.model.FlaggedNotification
import com.tortabex.app.engine.ClassificationEngine
import com.tortabex.app.engine.MlScorer
import com.tortabex.app.engine.RuleEngine

import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * SentinelNotificationService
 *
 * Android's NotificationListenerService.
 *
 * HOW IT WORKS:
 *   1. Once notification access is enabled, Android calls [onNotificationPosted] every time
 *      any other app posts a notification.
 *   2. The title and text are classified by the [ClassificationEngine].
 *   3. Notifications at or above the risk threshold are stored and posted as local Android alerts.
 *
 * STORAGE:
 *   - Only a SHA-256 hash + first-120-char snippet is stored for flagged notifications.
 */
class SentinelNotificationService : NotificationListenerService() {

    /**
     * A SupervisorJob keeps a failure in one launched classification from cancelling the other
     * launches, and cancelling it cancels all pending work at once.
     */
    private val job = SupervisorJob()
    /**
     * Dispatchers.Default keeps classification, hashing and the database insert off the thread
     * that delivers the callbacks.
     */
    private val scope = CoroutineScope(Dispatchers.Default + job)

    /**
     * Assigned in onCreate, so any access before that throws UninitializedPropertyAccessException.
     */
    private lateinit var engine: ClassificationEngine

    // Threshold for creating a flagged notification (stored in prefs)
    private val riskThreshold: Float
        get() = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .getFloat(PREF_THRESHOLD, DEFAULT_THRESHOLD)

    override fun onCreate() {
        super.onCreate()
        engine = ClassificationEngine(
            ruleEngine = RuleEngine(this),
            mlScorer = MlScorer(this)
        )
        // The channel must exist before showAlertNotification posts into ALERT_CHANNEL, and
        // calling this again with the same id does not create a duplicate.
        createAlertChannel()
    }

    // Handle ACTION_SHOW_ALERT intents — posts a system alert notification
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action is ignored, and the service still returns
        // START_NOT_STICKY.
        if (intent?.action == ACTION_SHOW_ALERT) {
            val appLabel = intent.getStringExtra(EXTRA_APP_LABEL) ?: "Unknown"
            val snippet = intent.getStringExtra(EXTRA_SNIPPET) ?: ""
            val reason = intent.getStringExtra(EXTRA_REASON) ?: "Suspicious content detected."
            // Without a supplied id, a random UUID gives this alert its own notification slot
            // instead of replacing an earlier alert.
            val id = intent.getStringExtra(EXTRA_FLAGGED_ID) ?: java.util.UUID.randomUUID().toString()
            showAlertNotification(id, appLabel, snippet, reason)
        }
        return START_NOT_STICKY
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Never process our own notifications
        if (sbn.packageName == packageName) return

        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        val text = extractText(extras)
        // A title of "Bank" with text "verify now" gives "Bank verify now", and trim drops the
        // stray space when either part is empty.
        val fullText = "$title $text".trim()

        if (fullText.isBlank()) return

        // Each notification gets its own coroutine, so several can be classified at once and
        // finish in any order.
        scope.launch {
            val result = engine.classify(fullText)

            // The threshold is reread from preferences on every check, so a changed setting
            // applies to the next notification. With the default threshold, a score of 0.55 is
            // flagged and 0.54 is not.
            if (result.riskScore >= riskThreshold) {
                val appLabel = try {
                    val ai = packageManager.getApplicationInfo(sbn.packageName, PackageManager.GET_META_DATA)
                    packageManager.getApplicationLabel(ai).toString()
                } catch (e: Throwable) {
                    sbn.packageName
                }

                // Each record gets a new UUID, so the same message posted twice is stored as two
                // rows. Only the hash and the first 120 characters of the text are kept.
                val flagged = FlaggedNotification(
                    id = java.util.UUID.randomUUID().toString(),
                    sourcePackage = sbn.packageName,
                    appLabel = appLabel,
                    timestamp = System.currentTimeMillis(),
                    originalTextHash = sha256(fullText),
                    snippet = fullText.take(120),
                    riskScore = result.riskScore,
                    reasonTags = result.reasonTags
                )

                // This requires the application object to be a SentinelApp. Any other type makes
                // the cast throw.
                val db = (application as SentinelApp).db
                db.flaggedNotificationDao().insert(flagged)

                // The alert shows only the first reason tag, and falls back to a generic message
                // when the tag list is empty.
                val top = result.reasonTags.firstOrNull() ?: "Suspicious content detected."
                showAlertNotification(flagged.id, appLabel, flagged.snippet, top)

                // Broadcast the alert within this app so it can be shown immediately
                sendBroadcast(Intent("com.tortabex.REAL_ALERT").apply {
                    // setPackage limits delivery of the broadcast to receivers inside this app.
                    setPackage(packageName)
                    putExtra(EXTRA_APP_LABEL, appLabel)
                    putExtra(EXTRA_SNIPPET, flagged.snippet)
                    putExtra("risk_score", result.riskScore)
                    putStringArrayListExtra("reasons", ArrayList(result.reasonTags))
                })
            }
        }
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Coroutines still running are cancelled here, so a notification that is
        // mid-classification may never be stored or alerted.
        job.cancel()
    }

    // ─── Helpers ──────────────────────────────────────────────────────

    private fun showAlertNotification(flaggedId: String, appLabel: String, snippet: String, reason: String) {
        // The collapsed view shows the reason, and the expanded view shows the snippet, a blank
        // line, then the reason.
        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("⚠️ Possible scam from $appLabel")
            .setContentText(reason)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$snippet\n\n$reason"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        val manager = getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager
        // The notification id comes from the flagged id's hash, so posting again with the same
        // flagged id replaces the earlier alert.
        manager.notify(flaggedId.hashCode(), notification)
    }

    private fun createAlertChannel() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager
        val channel = NotificationChannel(
            ALERT_CHANNEL,
            "Scam Alerts",
            android.app.NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Alerts when a suspicious notification is detected"
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Extracts the plain text body from notification extras.
     * Handles both regular text and MessagingStyle notifications.
     */
    private fun extractText(extras: Bundle): String {
        // MessagingStyle notifications store messages in an array
        val messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES)
        // When messages are present, the result is their joined text, or "" if none has text. Big
        // text and plain text are then not consulted.
        if (!messages.isNullOrEmpty()) {
            // Entries that are not Bundles, and messages without a "text" value, are skipped. For
            // example, "Hi" and "Send code" become "Hi Send code".
            return messages.mapNotNull { msg ->
                (msg as? Bundle)?.getCharSequence("text")?.toString()
            }.joinToString(" ").trim().takeIf { it.isNotBlank() } ?: ""
        }

        // Standard text notifications
        val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
        // Big text is preferred over EXTRA_TEXT when it holds non-blank content.
        if (!bigText.isNullOrBlank()) return bigText

        return extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
    }

    companion object {
        private const val ALERT_CHANNEL = "sentinel_alerts"
        /**
         * These names are public, so code outside this class can use the same preference keys and
         * build ACTION_SHOW_ALERT intents.
         */
        const val PREFS_NAME = "sentinel_prefs"
        const val PREF_THRESHOLD = "risk_threshold"
        const val DEFAULT_THRESHOLD = 0.55f  // Flag notifications with 55%+ risk score
        const val ACTION_SHOW_ALERT = "com.tortabex.SHOW_ALERT"
        const val EXTRA_APP_LABEL = "app_label"
        const val EXTRA_SNIPPET = "snippet"
        const val EXTRA_REASON = "reason"
        const val EXTRA_FLAGGED_ID = "flagged_id"

        fun sha256(input: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // Each byte becomes two lowercase hex digits, giving 64 characters for the 32-byte
            // digest. Identical texts always produce the same string.
            return digest.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        }
    }
}
