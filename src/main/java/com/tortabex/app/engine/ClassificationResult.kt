/*
 * Carries a merged risk score together with the rule-engine reason tags.
 */
package com.tortabex.app.engine

data class ClassificationResult(val riskScore: Float, val reasonTags: List<String>)
