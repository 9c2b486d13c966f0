/*
 * Holds the weight vector, bias and feature count read from the model file.
 */
package com.tortabex.app.engine

internal data class ModelWeights(val W: FloatArray, val bias: Float, val nFeatures: Int)
