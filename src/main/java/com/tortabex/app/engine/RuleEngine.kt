/*
 * Scores text against rule categories parsed lazily from the raw "rules" JSON resource, merging
 * matched weights into one score alongside the matched reasons.
 */
package com.tortabex.app.engine

import android.content.Context
import com.google.gson.Gson

class RuleEngine(context: Context) {

    /**
     * Parsed once, on the first classify call.
     */
    private val categories: List<RuleCategory> by lazy {
        val resId = context.resources.getIdentifier("rules", "raw", context.packageName)
        val json = context.resources.openRawResource(resId).bufferedReader().use { it.readText() }
        Gson().fromJson(json, RuleSet::class.java).categories
    }

    fun classify(text: String): ClassificationResult {
        val lower = text.lowercase().trim()
        // Patterns are compared as stored, so they must be lowercase to match.
        val matched = categories.filter { cat ->
            (cat.patternsEn + cat.patternsFr).any { pattern -> lower.contains(pattern) }
        }
        if (matched.isEmpty()) {
            return ClassificationResult(0f, emptyList())
        }
        // Combine weights as independent probabilities: 1 - prod(1 - w)
        val product = matched.fold(1f) { acc, cat -> acc * (1f - cat.weight) }
        // Weights 0.5 and 0.6 give 1 - 0.5 × 0.4 = 0.8.
        val score = (1f - product).coerceIn(0f, 1f)
        val reasons = matched.map { it.reason }
        return ClassificationResult(score, reasons)
    }
}
