/*
 * Sets up the app's Compose UI. The activity collects the view model's dark-mode flow to choose
 * the theme, then renders SentinelApp. SentinelApp collects the view model's flows and chooses the
 * start route based on whether notification listening is enabled. A Scaffold wraps a NavHost whose
 * routes SentinelNavGraph builds from those collected States. The top bar hides on the onboarding
 * route, and the bottom bar lists navItems only when the listener check passed. The top-bar button
 * flips dark mode through the view model, and that change flows back into the theme.
 */
package com.tortabex.app.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.tortabex.app.R
import com.tortabex.app.ui.screens.isNotificationListenerEnabled
import com.tortabex.app.ui.theme.CmGreen
import com.tortabex.app.ui.theme.SentinelTheme

/**
 * The launcher activity. The theme follows the view model's dark-mode state, which the top bar
 * toggles.
 */
class MainActivity : ComponentActivity() {

    /**
     * viewModels() scopes the view model to this activity, so it outlives configuration changes
     * and one instance feeds the theme and every route SentinelApp builds.
     */
    private val viewModel: SentinelViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Collecting here lets the theme wrap the whole tree, so a toggle from the top bar
            // re-themes every screen at once.
            val darkTheme by viewModel.isDarkMode().collectAsState()
            SentinelTheme(darkTheme = darkTheme) {
                SentinelApp(viewModel)
            }
        }
    }
}

/**
 * Each route must be a destination registered in the NavHost, because navigate throws for an
 * unknown route; NavigationBarContent also relies on "home" existing.
 */
val navItems = listOf(
    NavItem("home",     "Home",    Icons.Default.Home),
    NavItem("log",      "Threats", Icons.Default.List),
    NavItem("settings", "Settings", Icons.Default.Settings)
)


// ── Root composable ───────────────────────────────────────────────────────────

@Composable
fun SentinelApp(viewModel: SentinelViewModel) {
    val context       = LocalContext.current
    val navController = rememberNavController()
    // The flows are collected here and handed down as States, so only the routes that read a
    // value recompose when it changes.
    val notifications = viewModel.notifications.collectAsState()
    val weeklyScamCount  = viewModel.weeklyScamCount.collectAsState()
    val weeklyAlertCount = viewModel.weeklyAlertCount.collectAsState()
    val threshold     = viewModel.threshold.collectAsState()
    // Only the top-bar label needs this value, so it is unwrapped here instead of being passed
    // down as a State.
    val isDarkMode  by viewModel.isDarkMode().collectAsState()

    // Without notification access the user is sent through onboarding first
    val listenerEnabled = isNotificationListenerEnabled(context)
    // The check runs during composition, so listenerEnabled and startDest reflect the permission
    // as of the latest recomposition, not as a live signal.
    val startDest = if (listenerEnabled) "home" else "onboarding"

    val navBackStack by navController.currentBackStackEntryAsState()
    // The route is null until the NavHost has placed its first destination. During that moment the
    // top bar shows, since null is not "onboarding", and no tab is marked selected.
    val currentRoute = navBackStack?.destination?.route

    Scaffold(
        topBar = {
            if (currentRoute != "onboarding") {
                CenterAlignedTopAppBar(
                    title = { CamtinelLockup() },
                    actions = {
                        SentinelTopBarActions(viewModel, isDarkMode)
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background,
                        titleContentColor = MaterialTheme.colorScheme.onBackground
                    )
                )
            }
        },
        bottomBar = {
            if (listenerEnabled) {
                // Visibility follows listenerEnabled rather than the current route, so the bar
                // stays hidden for as long as access is missing.
                NavigationBar {
                    NavigationBarContent(currentRoute, navController)
                }
            }
        }
    ) { padding ->
        NavHost(navController = navController, startDestination = startDest,
            modifier = Modifier.padding(padding)) {
            // with makes the SentinelNavGraph instance the receiver for build inside the NavHost
            // builder. The States are passed unread so each route reads only what it uses.
            with(SentinelNavGraph(navController)) {
                build(viewModel, weeklyScamCount, weeklyAlertCount, notifications, threshold)
            }
        }
    }
}

@Composable
fun CamtinelLockup() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null contentDescription marks the shield as decorative; the wordmark beside it carries
        // the name.
        Image(painter = painterResource(R.drawable.ic_shield), contentDescription = null, modifier = Modifier.size(26.dp))
        Text(
            text = buildAnnotatedString {
                // Two spans render one word, with the first part in the theme's on-background
                // colour and the rest in CmGreen.
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.onBackground)) { append("Cam") }
                withStyle(SpanStyle(color = CmGreen)) { append("tinel") }
            },
            fontSize = 18.sp, fontWeight = FontWeight.Bold
        )
    }
}

/**
 * One item per [navItems] entry. Tapping pops back to "home" first, so the back stack never holds
 * more than one tab above it.
 */
@Composable
fun RowScope.NavigationBarContent(currentRoute: String?, navController: NavHostController) {
    navItems.forEach { item ->
        NavigationBarItem(
            selected = currentRoute == item.route,
            onClick = {
                navController.navigate(item.route) {
                    // Without inclusive, home itself stays; for example, home then Threats then
                    // Settings leaves a stack of home and settings.
                    popUpTo("home")
                    // This prevents a second copy of a destination when the already-selected tab
                    // is tapped again.
                    launchSingleTop = true
                }
            },
            icon = { Icon(item.icon, contentDescription = null) },
            label = { Text(item.label) }
        )
    }
}

@Composable
fun SentinelTopBarActions(viewModel: SentinelViewModel, isDarkMode: Boolean) {
    // material-icons-core has no sun or moon icon, so the button names the mode it switches to.
    TextButton(onClick = { viewModel.toggleDarkMode() }) {
        // In dark mode the button reads "Light", and tapping it calls toggleDarkMode.
        Text(if (isDarkMode) "Light" else "Dark")
    }
}
