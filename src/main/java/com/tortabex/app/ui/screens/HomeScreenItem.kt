/*
 * Builds a status card that shows whether protection is on, driven by one shared Boolean state.
 * The function returns a composable lambda with a LazyItemScope receiver, so it fits as item
 * content in a lazy list. The colors, the title, the subtitle and the icon all branch on
 * isEnabled.value. Because that value is read inside the lambda, Compose redraws the card whenever
 * the state changes.
 */
package com.tortabex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The state is read when the lambda is composed, not when homeScreenItem is called, so later
 * changes to isEnabled still show. The function itself is not composable and can be called from
 * plain code.
 */
fun homeScreenItem(isEnabled: MutableState<Boolean>): @Composable LazyItemScope.() -> Unit = {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (isEnabled.value) {
                // The enabled state uses the theme's primary container color, and the off state
                // switches to the error container color to draw attention.
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.errorContainer
            }
        )
    ) {
        // SpaceBetween keeps the text column at the start and pushes the icon to the far end,
        // inside 20dp of padding.
        Row(
            modifier = Modifier
                .padding(20.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = if (isEnabled.value) {
                        "Protection Active"
                    } else {
                        "Protection Off"
                    },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = if (isEnabled.value) {
                        "Monitoring all notifications"
                    } else {
                        "Enable notification access"
                    },
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // contentDescription is null, so screen readers skip the icon, and the status is read
            // from the title text instead.
            Icon(
                imageVector = if (isEnabled.value) {
                    Icons.Default.CheckCircle
                } else {
                    Icons.Default.Warning
                },
                contentDescription = null,
                modifier = Modifier.size(36.dp)
            )
        }
    }
}
