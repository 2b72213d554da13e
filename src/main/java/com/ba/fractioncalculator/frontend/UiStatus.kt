/*
 * Keeps UI state in one singleton object that every caller shares. The first-run, compare-shown
 * and solution-opened flags are updated together: each mark call sets its own flag and clears the
 * other two.
 */
package com.ba.fractioncalculator.frontend

import model.CalcMode

object UiStatus {
    /**
     * The setter is private, so only the mark methods change this flag.
     */
    var isFirstRun: Boolean = true
        private set
    var mode: CalcMode = CalcMode.CALCULATOR
    /**
     * Unlike the other two flags, this one has a public setter, so a direct write skips the
     * clearing that the mark methods do.
     */
    var solutionOpened: Boolean = false
    var isCompareShown: Boolean = false
        private set

    // Additional UI state
    var isResultVisible: Boolean = false
    var inPowerMode: Boolean = false
    var inPowerModeUpFraction: Boolean = false
    var inPowerModeDownFraction: Boolean = false
    var isNoAds: Boolean = false
    var isFeedbackPending: Boolean = false

    // State transitions
    fun markFirstRun() {
        isFirstRun = true
        clearSolutionOpened()
        clearCompareShown()
    }

    fun markCompareShown() {
        isCompareShown = true
        clearFirstRun()
        clearSolutionOpened()
    }

    fun markSolutionOpened() {
        solutionOpened = true
        clearFirstRun()
        clearCompareShown()
    }

    private fun clearFirstRun() {
        isFirstRun = false
    }

    fun clearCompareShown() {
        isCompareShown = false
    }

    fun clearSolutionOpened() {
        solutionOpened = false
    }

    // Mode helpers
    val isCalculatorMode: Boolean
        get() = mode == CalcMode.CALCULATOR

    val isCompareMode: Boolean
        get() = mode == CalcMode.COMPARE

    // Apply UI toggles and actions
    fun toggleResultVisible() { isResultVisible = !isResultVisible }

    fun toggleFeedbackPending() { isFeedbackPending = !isFeedbackPending }
}
