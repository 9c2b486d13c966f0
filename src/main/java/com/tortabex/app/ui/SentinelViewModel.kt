/*
 * Backs the screens with flows. The Threat Log rows and weekly counts come straight from DAO
 * queries, and the threshold is mirrored into the shared preferences the notification service
 * reads. Live alerts arrive as a broadcast that fills lastRealAlert. Demo runs classify text on a
 * background dispatcher, save it like a real flag and publish the result. The receiver is
 * registered in init and unregistered in onCleared, so it lives exactly as long as the view model.
 */
package com.tortabex.app.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tortabex.app.SentinelApp
import com.tortabex.app.data.model.FlaggedNotification
import com.tortabex.app.engine.ClassificationEngine
import com.tortabex.app.engine.MlScorer
import com.tortabex.app.engine.RuleEngine
import com.tortabex.app.service.SentinelNotificationService
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds what the screens show: the Threat Log rows, this week's counts, the risk threshold, the
 * dark-mode switch and the last demo and live results.
 */
class SentinelViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * label is the demo's sender, or the snippet of a live alert.
     */
    data class AlertResult(
        val riskScore: Float,
        val verdict: String,
        val appLabel: String,
        val label: String,
        val reasons: List<String>
    )

    /**
     * The cast requires the application to be SentinelApp; any other Application fails here with a
     * ClassCastException.
     */
    private val dao = (application as SentinelApp).db.flaggedNotificationDao()
    /**
     * Used here only by runDemoScenario; live notifications are scored by the service.
     */
    private val engine = ClassificationEngine(RuleEngine(application), MlScorer(application))
    // The same preferences the service reads its threshold from on every notification.
    private val prefs = application.getSharedPreferences(SentinelNotificationService.PREFS_NAME, Context.MODE_PRIVATE)

    // The week is counted back from when the view model was created.
    private val weekAgo = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L

    /**
     * Eagerly starts collecting on creation and keeps the queries live until viewModelScope ends.
     * Until the first query result arrives, the screens see an empty list and zero counts.
     */
    val notifications: StateFlow<List<FlaggedNotification>> =
        dao.observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val weeklyScamCount: StateFlow<Int> =
        dao.countScamsSince(weekAgo).stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val weeklyAlertCount: StateFlow<Int> =
        dao.countAllSince(weekAgo).stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * Starts from the stored threshold, or the service's default when none was saved.
     */
    private val _threshold = MutableStateFlow(
        prefs.getFloat(SentinelNotificationService.PREF_THRESHOLD, SentinelNotificationService.DEFAULT_THRESHOLD)
    )
    val threshold: StateFlow<Float> = _threshold.asStateFlow()

    /**
     * Seeded from the system night-mode bit. Toggling changes only this flow and is not stored, so
     * a new view model starts from the system setting again.
     */
    private val darkMode = MutableStateFlow(
        (application.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    )

    private val _lastDemoResult = MutableStateFlow<AlertResult?>(null)
    val lastDemoResult: StateFlow<AlertResult?> = _lastDemoResult.asStateFlow()

    private val _lastRealAlert = MutableStateFlow<AlertResult?>(null)
    val lastRealAlert: StateFlow<AlertResult?> = _lastRealAlert.asStateFlow()

    // Receives the REAL_ALERT that SentinelNotificationService broadcasts after saving a flagged
    // notification.
    private val realAlertReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing score reads as 0, which verdictFor reports as Looks safe.
            val riskScore = intent.getFloatExtra("risk_score", 0f)
            _lastRealAlert.value = AlertResult(
                riskScore = riskScore,
                verdict = verdictFor(riskScore),
                appLabel = intent.getStringExtra(SentinelNotificationService.EXTRA_APP_LABEL) ?: "Unknown",
                label = intent.getStringExtra(SentinelNotificationService.EXTRA_SNIPPET) ?: "",
                reasons = intent.getStringArrayListExtra("reasons") ?: emptyList()
            )
        }
    }

    init {
        // Not exported, so only broadcasts from this app reach it, such as the service's
        // package-scoped REAL_ALERT.
        ContextCompat.registerReceiver(
            application, realAlertReceiver, IntentFilter(ACTION_REAL_ALERT), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    fun isDarkMode(): StateFlow<Boolean> = darkMode.asStateFlow()

    fun toggleDarkMode() {
        darkMode.value = !darkMode.value
    }

    fun setThreshold(value: Float) {
        // Written to the preferences before the flow is updated. apply changes the in-memory
        // preferences at once, so the service's next notification already uses the new value
        // before the disk write finishes.
        prefs.edit().putFloat(SentinelNotificationService.PREF_THRESHOLD, value).apply()
        _threshold.value = value
    }

    fun markAsRead(id: String) {
        // Runs on viewModelScope, so a write still pending when the view model is cleared is
        // cancelled.
        viewModelScope.launch { dao.updateFeedback(id, "read") }
    }

    /**
     * Classifies the scenario and saves it like TestTriggerReceiver does, so it shows in the
     * Threat Log. onDone runs on the main thread whether or not this succeeded.
     */
    fun runDemoScenario(sender: String, body: String, onDone: () -> Unit) {
        viewModelScope.launch {
            try {
                // Joined with a space, as the test trigger joins title and text: sender "Bank
                // Alert" and body "Verify now" give "Bank Alert Verify now".
                val text = "$sender $body"
                val result = withContext(Dispatchers.Default) { engine.classify(text) }
                val appLabel = "Demo ($sender)"
                // Saved whatever the score, so a demo below the threshold still appears in the
                // Threat Log. The random id makes every run a new row, and the hash covers the
                // full text while the snippet keeps only its first 120 characters.
                dao.insert(
                    FlaggedNotification(
                        id = UUID.randomUUID().toString(),
                        sourcePackage = "com.tortabex.demo",
                        appLabel = appLabel,
                        timestamp = System.currentTimeMillis(),
                        originalTextHash = SentinelNotificationService.sha256(text),
                        snippet = text.take(120),
                        riskScore = result.riskScore,
                        reasonTags = result.reasonTags
                    )
                )
                // Set only after the insert succeeded, so on failure the previous demo result
                // stays shown.
                _lastDemoResult.value =
                    AlertResult(result.riskScore, verdictFor(result.riskScore), appLabel, sender, result.reasonTags)
            } catch (e: Exception) {
                Log.w(TAG, "Demo scenario failed", e)
            } finally {
                onDone()
            }
        }
    }

    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(realAlertReceiver)
    }

    private companion object {
        const val TAG = "SentinelViewModel"
        const val ACTION_REAL_ALERT = "com.tortabex.REAL_ALERT"

        // The same bands AlertResultCard colours by.
        fun verdictFor(riskScore: Float): String = when {
            riskScore >= 0.75f -> "Likely scam"
            riskScore >= 0.55f -> "Suspicious"
            else               -> "Looks safe"
        }
    }
}
