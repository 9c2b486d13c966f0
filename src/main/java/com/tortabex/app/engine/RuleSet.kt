/*
 * Gson target for the rules JSON; RuleEngine reads only categories.
 */
package com.tortabex.app.engine

internal data class RuleSet(val categories: List<RuleCategory>)
