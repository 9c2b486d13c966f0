/*
 * Gson-mapped rule category: lowercase match patterns from patterns_en and patterns_fr, plus a
 * weight and a reason.
 */
package com.tortabex.app.engine

import com.google.gson.annotations.SerializedName

data class RuleCategory(
    val id: String,
    @SerializedName("patterns_en") val patternsEn: List<String> = emptyList(),
    @SerializedName("patterns_fr") val patternsFr: List<String> = emptyList(),
    val weight: Float,
    val reason: String
)
