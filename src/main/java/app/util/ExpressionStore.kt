package app.util

import android.content.Context

object ExpressionStore {

    const val PREF_LAST_EXPRESSION: String = "fc.last_expression"
    const val PREF_HISTORY: String = "fc.history_expressions"

    fun getHistory(context: Context): String {
        return PrefsStore.getStringPref(context,
                PREF_HISTORY,
                StringUtils.STRING_EMPTY) ?: StringUtils.STRING_EMPTY
    }

    fun getLastExpression(context: Context): String {
        return PrefsStore.getStringPref(context,
                PREF_LAST_EXPRESSION,
                StringUtils.STRING_EMPTY) ?: StringUtils.STRING_EMPTY
    }

    fun setHistory(context: Context, expressionsAsString: String) {
        PrefsStore.putStringPref(context, PREF_HISTORY, expressionsAsString)
    }

    fun setLastExpression(context: Context, expressionAsString: String) {
        PrefsStore.putStringPref(context, PREF_LAST_EXPRESSION, expressionAsString)
    }
}
