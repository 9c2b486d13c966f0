/*
 * Scores text with a logistic model over TF-IDF features. Asset files supply the vocabulary and
 * the weights, and the text becomes an L2-normalized vector of unigram and bigram weights. Its dot
 * product with the weights, plus the bias, goes through a sigmoid. Missing or unreadable assets,
 * or a probability below 0.75, yield null.
 */
package com.tortabex.app.engine

import android.content.Context
import com.google.gson.Gson
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

class MlScorer(private val context: Context) {

    /**
     * Both are loaded on the first score call, and a failed load stays null, so every later score
     * call returns null.
     */
    private val weights: ModelWeights? by lazy { loadWeights() }
    private val vocab: TfIdfVocab?   by lazy { loadVocab() }

    fun score(text: String): Float? {
        val w = weights ?: return null
        val v = vocab   ?: return null

        val vector = buildTfIdfVector(text, v)
        val logit  = dotProduct(vector, w.W) + w.bias
        val prob   = sigmoid(logit)
        // For example, 0.8 is returned while 0.6 becomes null, which makes ClassificationEngine
        // fall back to the rule score.
        return if (prob < 0.75f) null else prob
    }

    private fun buildTfIdfVector(text: String, v: TfIdfVocab): FloatArray {
        val vector = FloatArray(v.nFeatures)
        val tokens = tokenize(text)

        val termCounts = mutableMapOf<String, Int>()
        tokens.forEach { termCounts[it] = (termCounts[it] ?: 0) + 1 }

        // Adjacent token pairs count as bigrams, so "free prize now" adds "free prize" and "prize
        // now".
        tokens.zipWithNext { a, b -> "$a $b" }.forEach { bi ->
            termCounts[bi] = (termCounts[bi] ?: 0) + 1
        }

        termCounts.forEach { (term, count) ->
            val idx = v.vocabulary[term] ?: return@forEach
            // Terms missing from the vocabulary, or indexed past the vector size, are skipped.
            if (idx >= v.nFeatures) return@forEach
            // This is sublinear term frequency: a count of 1 gives 1, and a count of 3 gives about
            // 2.10.
            val tf = 1f + ln(count.toFloat())
            vector[idx] = tf * v.idf[idx].toFloat()
        }

        // The floor keeps the division defined when no term matched and the vector is all zeros.
        val norm = sqrt(vector.fold(0f) { acc, x -> acc + x * x }).coerceAtLeast(1e-9f)
        for (i in vector.indices) vector[i] /= norm

        return vector
    }

    private fun dotProduct(a: FloatArray, b: FloatArray): Float {
        var sum = 0f
        for (i in a.indices) sum += a[i] * b[i]
        return sum
    }

    private fun sigmoid(x: Float): Float = 1f / (1f + exp(-x))

    private fun tokenize(text: String): List<String> =
        text.lowercase()
            .replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
            .trim()
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }

    private fun loadVocab(): TfIdfVocab? = runCatching {
        val json = context.assets.open("tfidf_vocab.json")
            .bufferedReader().use { it.readText() }
        Gson().fromJson(json, TfIdfVocab::class.java)
    }.getOrNull()

    // Little-endian: feature count, then that many float weights, then the bias.
    private fun loadWeights(): ModelWeights? = runCatching {
        val bytes  = context.assets.open("scam_classifier.bin").use { it.readBytes() }
        val buf    = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val n      = buf.int
        val W      = FloatArray(n) { buf.float }
        val bias   = buf.float
        ModelWeights(W, bias, n)
    }.getOrNull()
}
