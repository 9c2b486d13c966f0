/*
 * Scores text for risk by normalizing it once, passing the same normalized text to the rule engine
 * and the ML scorer, then merging their scores while keeping only the rule tags.
 */
package com.tortabex.app.engine

import kotlin.math.max

class ClassificationEngine(
    private val ruleEngine: RuleEngine,
    private val mlScorer: MlScorer
) {

    fun classify(text: String): ClassificationResult {
        val preprocessed = preprocess(text)

        val ruleResult = ruleEngine.classify(preprocessed)

        val mlScore = mlScorer.score(preprocessed)

        // With tags, a rule score of 0.4 and an ML score of 0.9 give 0.9; with no tags, the ML
        // score is used even if it is lower.
        val finalScore = when {
            mlScore == null                            -> ruleResult.riskScore
            ruleResult.reasonTags.isEmpty()            -> mlScore
            else                                       -> max(ruleResult.riskScore, mlScore)
        }

        return ClassificationResult(finalScore, ruleResult.reasonTags)
    }

    private fun preprocess(text: String): String =
        text.lowercase()
            .replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
}
