/*
 * Lists flagged notifications as cards in a lazy column. Each card shows the app, the risk
 * percentage, the relative time, the snippet, the reason tags, and either the stored feedback or a
 * Mark as read button. The list is whatever the caller passes, so it changes when the DAO flow
 * emits. Tapping the button hands the row to onMarkRead, and once the caller stores feedback, the
 * card shows that feedback instead of the button.
 */
package com.tortabex.app.ui.screens

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tortabex.app.data.model.FlaggedNotification

/**
 * Rows are shown in the order given, which the DAO makes newest first.
 */
@Composable
fun ThreatLogScreen(
    notifications: List<FlaggedNotification>,
    onMarkRead: (LazyItemScope, FlaggedNotification) -> Unit
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // An empty list gets a single placeholder item, and the items call below then adds
        // nothing.
        if (notifications.isEmpty()) {
            item {
                Text(
                    "No threats logged yet.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // Keyed by the primary-key id, so a card keeps its identity when newer rows push it down.
        // Duplicate keys would crash the list, and the table's primary key rules them out.
        items(notifications, key = { it.id }) { row ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(row.appLabel, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        // Risk 0.8 shows "80% risk" in the error colour, since 0.75 and above is
                        // the Likely scam band; anything lower uses tertiary.
                        Text(
                            "%.0f".format(row.riskScore * 100) + "% risk",
                            style = MaterialTheme.typography.labelLarge,
                            color = if (row.riskScore >= 0.75f) MaterialTheme.colorScheme.error
                                    else MaterialTheme.colorScheme.tertiary
                        )
                    }
                    Text(
                        DateUtils.getRelativeTimeSpanString(row.timestamp).toString(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Capped at three lines; saved snippets are at most 120 characters.
                    Text(row.snippet, style = MaterialTheme.typography.bodyMedium, maxLines = 3)
                    // Rows with no tags, such as those scored by the ML model alone, skip the
                    // Triggers line.
                    if (row.reasonTags.isNotEmpty()) {
                        Text("Triggers: " + row.reasonTags.joinToString(", "), style = MaterialTheme.typography.bodySmall)
                    }
                    // A row with feedback shows it in place of the action.
                    val feedback = row.userFeedback
                    if (feedback != null) {
                        Text("Feedback: $feedback", style = MaterialTheme.typography.labelMedium)
                    } else {
                        TextButton(onClick = { onMarkRead(this@items, row) }) {
                            Text("Mark as read")
                        }
                    }
                }
            }
        }
    }
}
