/*
 * Runs the rule engine, the TF-IDF scorer and their combination against the shipped rule file and
 * model assets. The tests check score bands, how rule weights combine, when the scorer declines,
 * and which score wins.
 */
package com.tortabex.app.engine

import android.app.Application
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Resources
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The engine over the shipped res/raw/rules.json and the TF-IDF assets.
 */
@RunWith(RobolectricTestRunner::class)
class ClassificationTest {

    /**
     * Robolectric supplies the app's real resources and assets, so rules.json and the model files
     * load as they would on a device.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val rules = RuleEngine(app)
    private val ml = MlScorer(app)
    private val engine = ClassificationEngine(rules, ml)

    @Test
    fun demoScenariosAndTheTriggerExampleLandInTheirBands() {
        // Sender and body joined as the demo buttons and the test trigger join them.
        listOf(
            "MTN MoMo Alert Confirm your PIN to keep your account active or it will be blocked immediately.",
            "Orange Money Congratulations! You have won 500,000 FCFA. Claim your prize now: orange-lottery.cm",
            "Transfer Notice Send 5,000 FCFA activation fee to receive your 200,000 FCFA prize transfer."
        ).forEach { assertTrue(it, engine.classify(it).riskScore >= 0.75f) }
        val receipt = engine.classify("MTN MoMo You have received 15,000 FCFA from John D. New balance: 47,320 FCFA. Ref: TXN001.")
        // A plain receipt must score exactly zero with no tags: no rule fires and the scorer is
        // not confident.
        assertEquals(ClassificationResult(0f, emptyList()), receipt)
        assertTrue(engine.classify("Bank Alert URGENT: You must verify your account immediately").riskScore >= 0.55f)
    }

    @Test
    fun ruleWeightsCombineAsIndependentProbabilities() {
        val matched = rules.classify("confirm your pin or it will be blocked")
        // The two matched rules leave 0.3 and 0.5 of the risk, so the combined score is 1 - 0.15 =
        // 0.85.
        assertEquals(1f - 0.3f * 0.5f, matched.riskScore, 1e-5f)
        assertEquals(listOf("Asks for your PIN or password", "Urgency or a threat to block the account"), matched.reasonTags)
        // No match gives a zero score with an empty tag list, not a missing result.
        assertEquals(ClassificationResult(0f, emptyList()), rules.classify("see you at noon"))
    }

    @Test
    fun mlGivesOnlyConfidentScoresAndNoneWithoutItsAssets() {
        assertTrue(ml.score("claim the prize")!! >= 0.75f)
        // Null means the scorer is not confident, which is different from a score of 0.
        assertNull(ml.score("you have received 15 000 fcfa new balance"))
        // The system assets do not hold the model files, so the scorer must answer null instead of
        // failing.
        val withoutAssets = object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = Resources.getSystem().assets
        }
        assertNull(MlScorer(withoutAssets).score("claim the prize"))
    }

    @Test
    fun engineCombinesRulesAndMl() {
        // Rules matched and ML is not confident: the rule score stands.
        assertEquals(0.5f, engine.classify("URGENT: you have received 15,000 FCFA, new balance").riskScore, 1e-5f)
        // No rule matched: ML alone decides, and there are no tags.
        assertEquals(ClassificationResult(ml.score("claim the prize")!!, emptyList()), engine.classify("Claim the prize!"))
        // Both: the higher one, here the rules' 1 - 0.2 * 0.2 over ML's lower confident score.
        val text = "you have won the lottery pay the activation fee new balance"
        // Guards the next assertion: the 0.96 can then only have come from the rules.
        assertTrue(ml.score(text)!! < 0.96f)
        assertEquals(0.96f, engine.classify(text).riskScore, 1e-5f)
    }
}
