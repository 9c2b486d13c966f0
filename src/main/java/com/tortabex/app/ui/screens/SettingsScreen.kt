/*
 * Shows the risk threshold as a percentage with a slider from 0 to 1. The screen keeps no state,
 * so the slider moves only when the caller passes back the value it received through
 * onThresholdChange; the view model then persists that value for the notification service.
 */
package com.tortabex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScreen(threshold: Float, onThresholdChange: (Float) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Risk threshold", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(
            "Notifications scoring at or above this are logged and alerted.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Rounded to a whole percent, so both 0.55 and 0.554 show as 55%.
        Text("%.0f".format(threshold * 100) + "%", style = MaterialTheme.typography.displaySmall)
        // Called on every drag step, not only on release, so the callback runs many times during
        // one drag.
        Slider(value = threshold, onValueChange = onThresholdChange, valueRange = 0f..1f)
    }
}
