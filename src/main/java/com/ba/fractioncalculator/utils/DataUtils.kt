/*
 * Saves the expression history and the last expression as strings through AppUtils, each under its
 * own fixed key, and reads them back under the same keys.
 */
package com.ba.fractioncalculator.utils

import android.content.Context

internal object DataUtils
{
    /**
     * The history of previously typed expressions as one long String
     */
    private const val SHARED_PREFERENCE_HISTORY = "fc.history_expressions"

    // Key for the most recent expression, separate from the history key so the two are stored
    // apart.
    private const val SHARED_PREFERENCE_LAST_EXPRESSION = "fc.last_expression"

    fun getHistoryOfExpressionsAsJsonString(context: Context): String
    {
        // The empty default plus the elvis fallback give callers an empty string, not null, when
        // nothing is stored.
        return AppUtils.getSavedStringField(context, SHARED_PREFERENCE_HISTORY, "") ?: ""
    }

    fun getLastExpressionAsJsonString(context: Context): String
    {
        return AppUtils.getSavedStringField(context, SHARED_PREFERENCE_LAST_EXPRESSION, "") ?: ""
    }

    fun saveHistoryOfExpressions(context: Context, expressionsAsString: String)
    {
        AppUtils.saveStringField(context, SHARED_PREFERENCE_HISTORY, expressionsAsString)
    }

    fun saveLastExpression(context: Context, expressionAsString: String)
    {
        AppUtils.saveStringField(context, SHARED_PREFERENCE_LAST_EXPRESSION, expressionAsString)
    }
}
