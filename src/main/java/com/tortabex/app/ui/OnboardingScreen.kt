/*
 * Shows the welcome text and why notification access is needed, with two actions. One opens the
 * system screen where the user grants notification-listener access; the other hands control back
 * through onGetStarted. Nothing here checks whether access was actually granted, so the caller
 * decides where Get started leads.
 */
package com.tortabex.app.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tortabex.app.R

/**
 * Shown as the start route while notification access is off.
 */
@Composable
fun OnboardingScreen(onGetStarted: () -> Unit) {
    // Read during composition and captured by the settings button's click handler below.
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The shield is decorative, so a null content description keeps screen readers from
        // announcing it.
        Image(painter = painterResource(R.drawable.ic_shield), contentDescription = null, modifier = Modifier.size(72.dp))
        Text(
            "Welcome to Camtinel",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Text(
            "Camtinel reads the notifications other apps post, scores them for scams such as PIN " +
                "requests, fake prizes and advance fees, and alerts you when one looks risky. " +
                "Flagged messages are kept in the Threat Log.",
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
        Text(
            "To do this it needs notification access.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        // Opens the system list of notification listeners. The user has to switch access on there,
        // since an app cannot grant itself listener access.
        OutlinedButton(
            onClick = { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Open notification access")
        }
        // Calls onGetStarted even while access is still off.
        Button(onClick = onGetStarted, modifier = Modifier.fillMaxWidth()) {
            Text("Get started")
        }
    }
}
