/*
 * Wires four navigation routes to their screens, handing each one the shared view model or the
 * State holders it reads. The graph-builder extension runs inside a NavHost. Each destination
 * reads State.value inside its own lambda, so the screen updates when that state changes. The
 * onboarding route pushes "home" when its onGetStarted callback fires.
 */
package com.tortabex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.tortabex.app.data.model.FlaggedNotification
import com.tortabex.app.ui.screens.HomeScreen
import com.tortabex.app.ui.screens.SettingsScreen
import com.tortabex.app.ui.screens.ThreatLogScreen

@Composable
private fun OnboardingRoute(navController: NavHostController) {
    OnboardingScreen(
        onGetStarted = { navController.navigate("home") }
    )
}

/**
 * Serves as the log screen's mark-read callback. It ignores the item scope and marks the
 * notification read by its id.
 */
private class ThreatLogAction(private val viewModel: SentinelViewModel) : (androidx.compose.foundation.lazy.LazyItemScope, FlaggedNotification) -> Unit {
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, notification: FlaggedNotification) {
        viewModel.markAsRead(notification.id)
    }
}

@Composable
private fun HomeRoute(
    viewModel: SentinelViewModel,
    weeklyScamCount: State<Int>,
    weeklyAlertCount: State<Int>
) {
    // The values are read here, not when the graph is built, so new counts reach the screen on
    // recomposition.
    HomeScreen(
        viewModel = viewModel,
        weeklyScamCount = weeklyScamCount.value,
        weeklyAlertCount = weeklyAlertCount.value
    )
}

class SentinelNavGraph(
    private val navController: NavHostController
) {
    // Registers the app's routes on the NavHost's graph builder
    fun NavGraphBuilder.build(
        viewModel: SentinelViewModel,
        weeklyScamCount: State<Int>,
        weeklyAlertCount: State<Int>,
        notifications: State<List<FlaggedNotification>>,
        threshold: State<Float>
    ) {
        composable("onboarding") {
            OnboardingRoute(navController)
        }
        composable("home") {
            HomeRoute(viewModel, weeklyScamCount, weeklyAlertCount)
        }
        // The notifications are read inside the destination, like the home counts, so the list
        // tracks the State.
        composable("log") {
            ThreatLogScreen(
                notifications = notifications.value,
                onMarkRead = ThreatLogAction(viewModel)
            )
        }
        // Each threshold change goes to the view model, and the screen then shows whatever value
        // the State holds.
        composable("settings") {
            SettingsScreen(
                threshold = threshold.value,
                onThresholdChange = { viewModel.setThreshold(it) }
            )
        }
    }
}
