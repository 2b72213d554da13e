/*
 * Keeps the calculator's expression history, merging expressions added this session ahead of those
 * saved in storage, newest first, with at most 25 kept. Stored entries are read once, lazily, when
 * getUpToDateHistory is first called, and new entries wait as JSON objects in newHistoryJsonItems.
 * getUpToDateHistory rebuilds the shared history list from both sources each time it is called.
 * saveHistory writes that merged list back and resets all state, so the next read reloads from
 * storage. clearHistory empties every source and then saves, which stores an empty array.
 */
package com.ba.fractioncalculator.service

import android.content.Context

import com.ba.fractioncalculator.service.vo.ExpressionVO
import com.ba.fractioncalculator.utils.DataUtils
import com.ba.fractioncalculator.utils.StringUtils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HistoryService {
    /**
     * Null means storage has not been read since creation or since the last save.
     */
    private var storedHistory: MutableList<ExpressionVO>? = null
    private val history: MutableList<ExpressionVO> = mutableListOf()
    private val newHistoryJsonItems: MutableList<JSONObject> = mutableListOf()

    private fun createExpressionVoFromJson(jsonObject: JSONObject): ExpressionVO {
        val expressionVO = ExpressionVO()
        ExpressionVO.fromJson(expressionVO, jsonObject, true)
        return expressionVO
    }

    private fun readHistoryFromStorage(context: Context) {
        val storedHistoryJsonString = DataUtils.getHistoryOfExpressionsAsJsonString(context)

        storedHistory = mutableListOf()

        if (StringUtils.isNotEmpty(storedHistoryJsonString)) {
            try {
                val jsonArray = JSONArray(storedHistoryJsonString)
                // The range is empty when the array has no items, so nothing is added.
                for (i in 0..(jsonArray.length() - 1)) {
                    storedHistory!!.add(createExpressionVoFromJson(jsonArray.getJSONObject(i)))
                }
            } catch (e: JSONException) {
                // if reading the stored history fails, the items not yet read are lost
            }
        }

    }

    private fun reduceItemsInHistoryToMaxAllowedSize() {
        if (history.size > MAX_HISTORY_SIZE) {
            history.subList(MAX_HISTORY_SIZE, history.size).clear()
        }
    }

    @Throws(JSONException::class)
    fun addExpressionToHistory(expressionVO: ExpressionVO) {
        // Inserting at index 0 keeps the newest entry first, and the trim below drops the oldest
        // once the list would go past 25.
        newHistoryJsonItems.add(0, JSONObject(expressionVO.toJsonString(true)))
        if (newHistoryJsonItems.size > MAX_HISTORY_SIZE) {
            newHistoryJsonItems.removeAt(newHistoryJsonItems.size - 1)
        }
    }

    fun clearHistory(context: Context) {
        newHistoryJsonItems.clear()
        // This is set to an empty list rather than null, so the save below does not read the old
        // stored entries back in.
        storedHistory = mutableListOf()
        history.clear()
        saveHistory(context)
    }

    fun getUpToDateHistory(context: Context): List<ExpressionVO> {
        if (storedHistory == null) {
            readHistoryFromStorage(context)
        }

        history.clear()
        newHistoryJsonItems.forEach { jsonItem -> history.add(createExpressionVoFromJson(jsonItem)) }
        history.addAll(storedHistory!!)
        // For example, 3 new entries plus 25 stored ones give 28, and the 3 oldest stored entries
        // are cut.
        reduceItemsInHistoryToMaxAllowedSize()

        // The internal list is returned, so a later call or save clears or rebuilds what callers
        // already hold.
        return history
    }

    fun saveHistory(context: Context) {
        val jsonArrayHistory = JSONArray()
        try {
            getUpToDateHistory(context).forEach {
                jsonArrayHistory.put(JSONObject(it.toJsonString(true)))
            }

            DataUtils.saveHistoryOfExpressions(context, jsonArrayHistory.toString())

            // Resetting to null makes the next getUpToDateHistory call read the entries just
            // saved.
            storedHistory = null
            history.clear()
            newHistoryJsonItems.clear()
        } catch (e: JSONException) {
            // if for some reason history was not able to be saved, it will be lost but app will not crash
        }
    }

    companion object {
        private const val MAX_HISTORY_SIZE = 25
    }
}
