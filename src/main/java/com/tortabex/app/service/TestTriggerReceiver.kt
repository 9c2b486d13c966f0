/*
 * Turns a broadcast carrying a title and text into a stored flagged record and a posted alert.
 * onReceive checks the action, joins the extras and scores the string synchronously with a
 * ClassificationEngine. It then hands the database insert and the service start to an IO
 * coroutine, keeping the broadcast open with goAsync until that coroutine completes. The generated
 * id ties the stored row to the alert intent.
 */
package com.tortabex.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.tortabex.app.SentinelApp
import com.tortabex.app.data.model.FlaggedNotification
import com.tortabex.app.engine.ClassificationEngine
import com.tortabex.app.engine.MlScorer
import com.tortabex.app.engine.RuleEngine
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * TestTriggerReceiver  –  Testing / Demo only
 * --------------------------------------------
 * Lets testers simulate a suspicious notification.
 *
 * Trigger via ADB:
 *   adb shell am broadcast \
 *       -a com.tortabex.TEST \
 *       --es title "Bank Alert" \
 *       --es text  "URGENT: You must verify your account immediately"
 *
 * What it does:
 *   1. Runs the text through ClassificationEngine.
 *   2. Saves a flagged record and posts an alert via SentinelNotificationService.
 */
class TestTriggerReceiver : BroadcastReceiver() {

    /**
     * Senders must use this action and these extra keys, or the broadcast is ignored or falls back
     * to defaults.
     */
    companion object {
        const val ACTION = "com.tortabex.TEST"
        const val EXTRA_TITLE = "title"
        const val EXTRA_TEXT  = "text"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return

        val title = intent.getStringExtra(EXTRA_TITLE) ?: "Test Alert"
        val text  = intent.getStringExtra(EXTRA_TEXT)  ?: ""
        // With both extras missing this becomes "Test Alert" after trim; with only the text
        // missing, the trailing space is dropped.
        val combined = "$title $text".trim()

        // ── Classify ──────────────────────────────────────────────────
        val engine = ClassificationEngine(
            RuleEngine(context),
            MlScorer(context)
        )
        // Scoring happens in onReceive itself, before goAsync, so it runs on the receiver's
        // calling thread.
        val result = engine.classify(combined)

        // goAsync keeps the broadcast (and so the process) alive until the insert and the service
        // start finish on the IO thread.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            // The snippet keeps only the first 120 characters of the combined text, while the hash
            // covers all of it.
            val flag = FlaggedNotification(
                UUID.randomUUID().toString(),
                "com.tortabex.demo",
                "Demo ($title)",
                System.currentTimeMillis(),
                sha256(combined),
                combined.take(120),
                result.riskScore,
                result.reasonTags
            )
            val dao = (context.applicationContext as SentinelApp).db.flaggedNotificationDao()
            dao.insert(flag)

            // Always post the alert so the demo works regardless of score
            val svcIntent = Intent(context, SentinelNotificationService::class.java).apply {
                action = SentinelNotificationService.ACTION_SHOW_ALERT
                putExtra(SentinelNotificationService.EXTRA_FLAGGED_ID, flag.id)
                putExtra(SentinelNotificationService.EXTRA_APP_LABEL,  flag.appLabel)
                putExtra(SentinelNotificationService.EXTRA_SNIPPET,    flag.snippet)
                // An empty reasonTags list falls back to the generic reason string.
                putExtra(SentinelNotificationService.EXTRA_REASON,     flag.reasonTags.firstOrNull() ?: "Suspicious content detected.")
            }
            context.startService(svcIntent)
        }.invokeOnCompletion { pending.finish() }
    }

    /**
     * Each digest byte becomes two lowercase hex digits, so the 32-byte SHA-256 result yields a
     * 64-character string.
     */
    private fun sha256(input: String): String {
        val bytes  = input.toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }
}
