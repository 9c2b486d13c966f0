/*
 * Robolectric UI tests that start MainActivity through ActivityScenario and check its Compose
 * semantics tree with a rule that attaches to whatever activity the scenario starts. Each test
 * decides through launch whether notification-listener access is granted, then clicks, waits and
 * asserts on visible text. Some tests also read the Room DAO or shared preferences to confirm that
 * the screen stored what it showed. The @Before reset must run before any launch so that each
 * test's view models bind to its own Application. waitForText bridges the gap between database
 * emissions that arrive asynchronously and the synchronous assertions.
 */
package com.tortabex.app.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tortabex.app.SentinelApp
import com.tortabex.app.data.model.FlaggedNotification
import com.tortabex.app.service.SentinelNotificationService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Launches MainActivity as Android would and drives it as a user. The start test prints the
 * screen's semantics tree, which is what the README's start command shows.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * An empty rule is used because ActivityScenario, not the rule, starts the activity; the rule
     * only finds the composition that is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The cast assumes the manifest's application class is SentinelApp, and the getter looks up
     * the DAO again on every access.
     */
    private val dao get() = (app as SentinelApp).db.flaggedNotificationDao()

    @Before
    fun forgetEarlierApplications() {
        // AndroidViewModelFactory keeps the first Application it is given, and Robolectric makes a
        // new one for each test; without this, view models would open an earlier test's database.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * Access is granted by writing the service's flattened component name into the secure setting
     * that lists enabled listeners; when false, nothing is written.
     */
    private fun launch(listenerEnabled: Boolean): ActivityScenario<MainActivity> {
        if (listenerEnabled) {
            val service = ComponentName(app, SentinelNotificationService::class.java)
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", service.flattenToString())
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    // Bottom-bar items merge their icon and label; the stat card's "Threats" is not selectable.
    private fun navItem(label: String) = compose.onNode(hasText(label) and isSelectable())

    /**
     * Rows arrive from Room's threads, so this polls, idling the main looper in between, and
     * scrolls the screen's list to the text once it is there.
     */
    private fun waitForText(text: String) {
        // This gives a ten-second budget. With 20 ms sleeps, that is at most about 500 retries,
        // fewer when idling takes time.
        val deadline = System.currentTimeMillis() + 10_000
        // performScrollToNode throws when no scrollable node exists, when more than one matches,
        // or when the target text is absent. runCatching turns each of these into a retry.
        while (runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isFailure) {
            // Passing the deadline throws IllegalStateException with the missing text, which fails
            // the test.
            check(System.currentTimeMillis() < deadline) { "\"$text\" was never shown" }
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    @Test
    fun startShowsOnboardingWithoutAccessAndHomeWithIt() {
        // use closes the scenario, so this activity is destroyed before the second launch in the
        // same test.
        launch(listenerEnabled = false).use {
            println(compose.onRoot().printToString())
            compose.onNodeWithText("Welcome to Camtinel").assertExists()
            // Without access, onboarding shows no bottom bar, so no selectable Threats item
            // exists.
            navItem("Threats").assertDoesNotExist()
        }
        launch(listenerEnabled = true).use {
            println(compose.onRoot().printToString())
            compose.onNodeWithText("Protection Active").assertExists()
            navItem("Threats").assertExists()
        }
    }

    @Test
    fun onboardingOpensAccessSettingsAndGetStartedLeadsHome() {
        launch(listenerEnabled = false).use {
            compose.onNodeWithText("Open notification access").performClick()
            // Robolectric records started intents instead of opening them; nextStartedActivity
            // returns the earliest one recorded.
            assertEquals(
                Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(app).nextStartedActivity.action
            )
            // Get started leads home even without access, and home then reports protection as off.
            compose.onNodeWithText("Get started").performClick()
            compose.onNodeWithText("Protection Off").assertExists()
            compose.onNodeWithText("Camtinel").assertExists()
        }
    }

    @Test
    fun demoScenarioShowsVerdictSavesRowAndCountsIt() {
        launch(listenerEnabled = true).use {
            // Pairing "0" with a "Checked" sibling pins the match to the stat card's counter
            // rather than any other zero on screen.
            compose.onNode(hasText("0") and hasAnySibling(hasText("Checked"))).assertExists()
            waitForText("PIN request (scam)")
            compose.onNodeWithText("PIN request (scam)").performClick()
            waitForText("Likely scam")
            compose.onNodeWithText("Scenario: MTN MoMo Alert").assertExists()
            compose.onNodeWithText("Triggers:", substring = true).assertExists()
            waitForText("PIN request (scam)")
            // The demo button is expected to be usable again once its verdict has been shown.
            compose.onNodeWithText("PIN request (scam)").assertIsEnabled()
            waitForText("Checked")
            compose.onNode(hasText("1") and hasAnySibling(hasText("Checked"))).assertExists()
            compose.onNode(hasText("1") and hasAnySibling(hasText("blocked"))).assertExists()
            // first() takes the Flow's current list, and single() fails unless exactly one row was
            // saved.
            val rows = runBlocking { dao.observeAll().first() }
            assertEquals("Demo (MTN MoMo Alert)", rows.single().appLabel)

            // A receipt is saved too, but below 0.7 it is no threat.
            waitForText("Legit MoMo receipt")
            compose.onNodeWithText("Legit MoMo receipt").performClick()
            waitForText("Looks safe")
            waitForText("Checked")
            // onAllNodes is used because an empty fetch returns no nodes instead of throwing,
            // which lets waitUntil keep polling until the counter reaches 2.
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText("2") and hasAnySibling(hasText("Checked"))).fetchSemanticsNodes().isNotEmpty()
            }
            // The blocked count stays at 1 after the second scenario.
            compose.onNode(hasText("1") and hasAnySibling(hasText("blocked"))).assertExists()
        }
    }

    @Test
    fun realAlertBroadcastShowsLiveDetectionCard() {
        launch(listenerEnabled = true).use {
            // setPackage limits delivery to this app's receivers; the extras carry the label,
            // text, score and reasons that the card renders.
            app.sendBroadcast(Intent("com.tortabex.REAL_ALERT").setPackage(app.packageName)
                .putExtra("app_label", "Chat App")
                .putExtra("snippet", "Confirm your PIN now")
                .putExtra("risk_score", 0.9f)
                .putStringArrayListExtra("reasons", arrayListOf("Asks for your PIN or password")))
            waitForText("From: Chat App")
            compose.onNodeWithText("Live detection", substring = true).assertExists()
        }
    }

    @Test
    fun threatLogShowsRowsAndMarksThemRead() {
        runBlocking {
            // The row is inserted before launch so the log's first emission already holds it; a
            // score of 0.8 is expected to render as "80% risk".
            dao.insert(FlaggedNotification("row-1", "com.chat", "Chat App", System.currentTimeMillis(),
                "hash", "You have won a prize", 0.8f, listOf("Promises a prize or lottery win")))
        }
        launch(listenerEnabled = true).use {
            navItem("Threats").performClick()
            waitForText("You have won a prize")
            compose.onNodeWithText("80% risk").assertExists()
            // Marking the row writes "read" into its userFeedback, which is checked both on screen
            // and in the DAO.
            compose.onNodeWithText("Mark as read").performClick()
            waitForText("Feedback: read")
            assertEquals("read", runBlocking { dao.observeAll().first() }.single().userFeedback)
        }
    }

    @Test
    fun emptyThreatLogSaysSo() {
        launch(listenerEnabled = true).use {
            navItem("Threats").performClick()
            compose.onNodeWithText("No threats logged yet.").assertExists()
        }
    }

    @Test
    fun settingsSliderSavesTheThreshold() {
        launch(listenerEnabled = true).use {
            navItem("Settings").performClick()
            // 55% is the threshold shown before any change.
            compose.onNodeWithText("55%").assertExists()
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
            compose.onNodeWithText("40%").assertExists()
        }
        // Preferences are read after the scenario has closed, so the value must have been
        // persisted, not just held in UI state. Mode 0 is MODE_PRIVATE.
        val prefs = app.getSharedPreferences(SentinelNotificationService.PREFS_NAME, 0)
        // The -1 default makes a missing key fail the comparison, and the 0.001 delta absorbs
        // float rounding.
        assertEquals(0.4f, prefs.getFloat(SentinelNotificationService.PREF_THRESHOLD, -1f), 0.001f)
    }

    @Test
    fun barsNavigateAndToggleDarkMode() {
        launch(listenerEnabled = true).use { scenario ->
            navItem("Threats").performClick()
            compose.onNodeWithText("No threats logged yet.").assertExists()
            navItem("Settings").performClick()
            compose.onNodeWithText("Risk threshold").assertExists()
            navItem("Home").performClick()
            compose.onNodeWithText("Checked").assertExists()

            // The button names the mode it switches to, so after one click its label flips from
            // Dark to Light.
            compose.onNodeWithText("Dark").performClick()
            compose.onNodeWithText("Light").assertExists()
            // ViewModelProvider(activity) returns the activity's existing instance, so this reads
            // the same state that the click changed.
            scenario.onActivity { activity ->
                assertTrue(ViewModelProvider(activity)[SentinelViewModel::class.java].isDarkMode().value)
            }
        }
    }
}
