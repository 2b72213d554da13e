/*
 * Reads and writes two saved strings under fixed keys, the last expression and the expression
 * history, through AppUtils. Each setter replaces the whole stored string.
 */
package app.util

import android.content.Context
import com.ba.fractioncalculator.utils.AppUtils
import com.ba.fractioncalculator.utils.StringUtils

object ExpressionStore {

    const val PREF_LAST_EXPRESSION: String = "fc.last_expression"
    const val PREF_HISTORY: String = "fc.history_expressions"

    fun getHistory(context: Context): String {
        // A null result is turned into the empty string, so the getter's caller never sees null.
        return AppUtils.getSavedStringField(context,
                PREF_HISTORY,
                StringUtils.STRING_EMPTY) ?: StringUtils.STRING_EMPTY
    }

    fun getLastExpression(context: Context): String {
        return AppUtils.getSavedStringField(context,
                PREF_LAST_EXPRESSION,
                StringUtils.STRING_EMPTY) ?: StringUtils.STRING_EMPTY
    }

    fun setHistory(context: Context, expressionsAsString: String) {
        AppUtils.saveStringField(context, PREF_HISTORY, expressionsAsString)
    }

    fun setLastExpression(context: Context, expressionAsString: String) {
        AppUtils.saveStringField(context, PREF_LAST_EXPRESSION, expressionAsString)
    }
}
