/*
 * Gson-mapped TF-IDF data: term indexes, idf values, and n_features count.
 */
package com.tortabex.app.engine

import com.google.gson.annotations.SerializedName

internal data class TfIdfVocab(
    val vocabulary: Map<String, Int>,
    val idf: List<Float>,
    @SerializedName("n_features") val nFeatures: Int
)
