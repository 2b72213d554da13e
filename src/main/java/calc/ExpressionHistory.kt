/*
 * Keeps up to 25 past expressions drawn from two sources: JSON snapshots added in this session,
 * newest first, and a list parsed once from ExpressionStore. getHistory loads the stored list on
 * demand and rebuilds recentHistory as session entries followed by stored ones, trimmed to 25.
 * saveHistory writes that merged list back and then empties all three lists, so the next
 * getHistory reads storage again.
 */
package calc

import android.content.Context
import app.util.ExpressionStore
import app.util.StringUtils
import calc2.Expression
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ExpressionHistory {
    /**
     * Null means storage has not been read yet. The next getHistory call fills it.
     */
    private var loadedHistory: MutableList<Expression>? = null
    private val recentHistory: MutableList<Expression> = ArrayList()
    private val jsonHistory: MutableList<JSONObject> = ArrayList()

    // ------------------------------------------------------------------------
    // History access
    // ------------------------------------------------------------------------

    private fun parseExpression(o: JSONObject): Expression {
        val expression = Expression()
        Expression.loader.parseInto(expression, o, true)
        return expression
    }

    /**
     * On malformed JSON, parsing stops, and entries read before the error are kept.
     */
    private fun loadHistory(context: Context) {
        val storedHistoryJsonString = ExpressionStore.getHistory(context)
        loadedHistory = ArrayList()
        if (StringUtils.isNotEmptyOrNull(storedHistoryJsonString)) {
            try {
                val jsonArray = JSONArray(storedHistoryJsonString)
                val length = jsonArray.length()
                for (i in 0 until length) {
                    val expressionObject = jsonArray.getJSONObject(i)
                    loadedHistory!!.add(parseExpression(expressionObject))
                }
            } catch (ignore: JSONException) {
            }
        }
    }

    private fun trimHistory() {
        // Drops every entry past index 25 by clearing a subList view of the list.
        if (recentHistory.size > 25) {
            val subList = recentHistory.subList(25, recentHistory.size)
            subList.clear()
        }
    }

    /**
     * The expression is converted to JSON immediately and kept newest first. The oldest entry is
     * dropped past 25, and nothing is persisted until saveHistory.
     */
    fun addToHistory(expressionVO: Expression) {
        jsonHistory.add(0, JSONObject(expressionVO.toJson(true)))
        if (jsonHistory.size > 25) {
            jsonHistory.removeAt(jsonHistory.size - 1)
        }
    }

    fun clearHistory(context: Context) {
        jsonHistory.clear()
        // An empty list rather than null, so saveHistory writes an empty array without rereading
        // storage.
        loadedHistory = ArrayList()
        recentHistory.clear()
        saveHistory(context)
    }

    /**
     * Returns the internal list itself, which the next call to getHistory or saveHistory clears
     * and refills.
     */
    fun getHistory(context: Context): List<Expression> {
        if (loadedHistory == null) {
            loadHistory(context)
        }
        recentHistory.clear()
        for (o in jsonHistory) {
            recentHistory.add(parseExpression(o))
        }
        recentHistory.addAll(loadedHistory!!)
        trimHistory()
        return recentHistory
    }

    fun saveHistory(context: Context) {
        val jsonArray = JSONArray()
        try {
            val expressionVOList = getHistory(context)
            for (e in expressionVOList) {
                jsonArray.put(JSONObject(e.toJson(true)))
            }
            val value = jsonArray.toString()
            ExpressionStore.setHistory(context, value)
            // Everything is now in storage, so the session list is cleared to keep entries from
            // appearing twice, and the stored list is set to null to force a reload.
            loadedHistory = null
            recentHistory.clear()
            jsonHistory.clear()
        } catch (ignore: JSONException) {
        }
    }

    companion object
}
