/*
 * Renders the home dashboard: a banner for notification-listener access, two weekly counters, the
 * latest live alert, demo buttons and the latest demo result. HomeScreen collects two StateFlows
 * from SentinelViewModel and recomposes whenever either emits. A demo button passes its scenario's
 * sender and body to runDemoScenario and keeps every button disabled until the view model invokes
 * the completion callback. AlertResultCard draws both live and demo results, choosing colours from
 * riskScore bands that start at 0.55 and 0.75. isNotificationListenerEnabled reads the system's
 * secure setting to see whether this app's listener service is granted.
 */
package com.tortabex.app.ui.screens

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tortabex.app.service.SentinelNotificationService
import com.tortabex.app.ui.SentinelViewModel

// ── Demo scenarios ─────────────────────────────────────────────────────────

data class DemoScenario(
    val label: String,
    val sender: String,
    val body: String
)

/**
 * Four canned notifications, three labelled as scams and one as a legitimate receipt; sender and
 * body go to runDemoScenario, while label doubles as the identity of the button in flight, so
 * labels must stay unique or several buttons would show a spinner at once.
 */
private val DEMO_SCENARIOS = listOf(
    DemoScenario("PIN request (scam)", "MTN MoMo Alert", "Confirm your PIN to keep your account active or it will be blocked immediately."),
    DemoScenario("Prize lottery (scam)", "Orange Money", "Congratulations! You have won 500,000 FCFA. Claim your prize now: orange-lottery.cm"),
    DemoScenario("Advance fee (scam)", "Transfer Notice", "Send 5,000 FCFA activation fee to receive your 200,000 FCFA prize transfer."),
    DemoScenario("Legit MoMo receipt", "MTN MoMo", "You have received 15,000 FCFA from John D. New balance: 47,320 FCFA. Ref: TXN001."),
)

// ── Home screen ────────────────────────────────────────────────────────────

@Composable
fun HomeScreen(
    weeklyScamCount: Int,
    weeklyAlertCount: Int,
    viewModel: SentinelViewModel
) {
    val context = LocalContext.current
    /**
     * Kept as a MutableState object rather than a delegate so it can be handed to homeScreenItem;
     * the initial check runs once when first remembered.
     */
    val isServiceEnabled = remember { mutableStateOf(isNotificationListenerEnabled(context)) }
    val lastResult by viewModel.lastDemoResult.collectAsState()
    val lastRealAlert by viewModel.lastRealAlert.collectAsState()
    /**
     * Null means no demo is running; otherwise it holds the label of the one scenario in flight,
     * which limits demos to one at a time.
     */
    var loadingLabel by remember { mutableStateOf<String?>(null) }

    // Re-check listener access when the screen enters composition
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this repeats the check only each time the screen enters composition,
        // not on every recomposition; access granted while the screen stays composed is not picked
        // up here.
        isServiceEnabled.value = isNotificationListenerEnabled(context)
    }

    /**
     * Items are declared conditionally below, so the live-alert card and demo-result card simply
     * do not exist in the list until their flows hold a value.
     */
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {

        // ── Service status banner ─────────────────────────────────────────
        item {
            homeScreenItem(isServiceEnabled)()
        }

        // ── Stats row ─────────────────────────────────────────────────────
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Both cards get weight 1f, so they split the row's width equally after the 12.dp
                // gap.
                StatCard(
                    modifier = Modifier.weight(1f),
                    value = "$weeklyAlertCount",
                    label = "Checked",
                    sublabel = "this week"
                )
                StatCard(
                    modifier = Modifier.weight(1f),
                    value = "$weeklyScamCount",
                    label = "Threats",
                    sublabel = "blocked"
                )
            }
        }

        // ── Last real notification detected ───────────────────────────────
        lastRealAlert?.let { result ->
            item {
                // Added only while lastRealAlert is non-null; isReal = true switches the card to
                // show the source app and message text.
                AlertResultCard(result = result, isReal = true)
            }
        }

        // ── Demo scenarios ────────────────────────────────────────────────
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Try a demo scenario",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Tap to simulate a notification and see how TortaBex analyses it.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // Every scenario gets a button, in list order, and all of them share the single
                // loadingLabel guard.
                DEMO_SCENARIOS.forEach { scenario ->
                    val isLoading = loadingLabel == scenario.label
                    OutlinedButton(
                        onClick = {
                            if (loadingLabel == null) {
                                // Set before starting the run so the button row recomposes
                                // disabled with this button's spinner showing.
                                loadingLabel = scenario.label
                                // The trailing lambda is the only place loadingLabel returns to
                                // null, so the buttons re-enable only once the view model invokes
                                // it.
                                viewModel.runDemoScenario(scenario.sender, scenario.body) {
                                    loadingLabel = null
                                }
                            }
                        },
                        enabled = loadingLabel == null,
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(scenario.label, modifier = Modifier.weight(1f))
                            // Only the button whose label matches loadingLabel swaps its send icon
                            // for a 16.dp spinner; the others stay disabled but keep their icon.
                            if (isLoading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Icon(
                                    Icons.Default.Send,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        }
                    }
                }
            }
        }

        // ── Demo scenario result ──────────────────────────────────────────
        lastResult?.let { result ->
            item { AlertResultCard(result = result, isReal = false) }
        }
    }
}

// ── Stat card ──────────────────────────────────────────────────────────────

@Composable
private fun StatCard(modifier: Modifier, value: String, label: String, sublabel: String) {
    // Stacks the value in large bold type over a title and a muted sublabel, with the caller's
    // modifier supplying the width weight.
    Card(modifier = modifier) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(value, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
            Text(label, style = MaterialTheme.typography.titleSmall)
            Text(sublabel, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// ── Alert result card ──────────────────────────────────────────────────────

@Composable
private fun AlertResultCard(result: SentinelViewModel.AlertResult, isReal: Boolean) {
    // Picks the card colours from riskScore bands; for example 0.80 gives error colours, 0.60
    // tertiary and 0.30 primary, with 0.55 and 0.75 themselves falling into the higher band.
    val (bgColor, iconTint) = when {
        result.riskScore >= 0.75f -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
        result.riskScore >= 0.55f -> MaterialTheme.colorScheme.tertiaryContainer to MaterialTheme.colorScheme.onTertiaryContainer
        else                      -> MaterialTheme.colorScheme.primaryContainer to MaterialTheme.colorScheme.onPrimaryContainer
    }
    // Shares the 0.55 threshold with the middle band, so every tertiary or error card shows a
    // warning and only primary cards show a check mark.
    val icon = if (result.riskScore >= 0.55f) Icons.Default.Warning else Icons.Default.CheckCircle

    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(containerColor = bgColor)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(20.dp))
                    Text(result.verdict, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = iconTint)
                }
                // Scales the 0 to 1 score to a percentage rounded to a whole number, so 0.756
                // becomes 75.6 and is shown as "76% risk".
                Text(
                    "%.0f".format(result.riskScore * 100) + "% risk",
                    style = MaterialTheme.typography.labelLarge,
                    color = iconTint
                )
            }

            // Live results show the source app and the message text capped at two lines; demo
            // results show only the scenario label.
            if (isReal) {
                Text("From: ${result.appLabel}", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
                Text(result.label, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
            } else {
                Text("Scenario: ${result.label}", style = MaterialTheme.typography.bodySmall)
            }

            // Omitted entirely when no reasons were returned; otherwise they appear as one
            // comma-separated line.
            if (result.reasons.isNotEmpty()) {
                Text(
                    "Triggers: " + result.reasons.joinToString(", "),
                    style = MaterialTheme.typography.bodySmall,
                    color = iconTint
                )
            }

            // riskScore is passed directly as the fraction filled, so 0.6 fills 60% of the bar;
            // the bar colour follows the same 0.55 and 0.75 bands as the card.
            LinearProgressIndicator(
                progress = result.riskScore,
                modifier = Modifier.fillMaxWidth(),
                color = when {
                    result.riskScore >= 0.75f -> MaterialTheme.colorScheme.error
                    result.riskScore >= 0.55f -> MaterialTheme.colorScheme.tertiary
                    else                      -> MaterialTheme.colorScheme.primary
                }
            )

            // The footer differs only in wording between live and demo results.
            Text(
                text = if (isReal) "⚡ Live detection — saved to Threat Log"
                       else "Result saved to Threat Log",
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

// ── Helpers ────────────────────────────────────────────────────────────────

fun isNotificationListenerEnabled(context: Context): Boolean {
    // The setting holds the enabled listeners as component names joined by colons; a null value
    // means none are recorded, so access is reported as off.
    val flat = Settings.Secure.getString(
        context.contentResolver,
        "enabled_notification_listeners"
    ) ?: return false
    // Identifies this app's listener service by package and class, the same pair that appears in
    // the setting.
    val cn = ComponentName(context, SentinelNotificationService::class.java)
    // Splits on colons and matches any entry against the flattened package/class form, ignoring
    // case; an empty setting yields one empty entry, which never matches.
    return flat.split(":").any { it.equals(cn.flattenToString(), ignoreCase = true) }
}
