package app.calculator.ui

import model.CalcMode

object AppState {
    var isFirstRun: Boolean = true
        private set
    var mode: CalcMode = CalcMode.CALCULATOR
    var isInterstitialShown: Boolean = false
        private set
    var isCompareShown: Boolean = false
        private set

    // Additional UI state
    var isResultVisible: Boolean = false
    var isAdsEnabled: Boolean = false
    var isRewardedEnabled: Boolean = false
    var isFullscreenAd: Boolean = false
    var isNoAds: Boolean = false
    var isFeedbackPending: Boolean = false

    // State transitions
    fun markFirstRun() {
        isFirstRun = true
        clearInterstitialShown()
        clearCompareShown()
    }

    fun markCompareShown() {
        isCompareShown = true
        clearFirstRun()
        clearInterstitialShown()
    }

    fun markInterstitialShown() {
        isInterstitialShown = true
        clearFirstRun()
        clearCompareShown()
    }

    private fun clearFirstRun() {
        isFirstRun = false
    }

    fun clearCompareShown() {
        isCompareShown = false
    }

    fun clearInterstitialShown() {
        isInterstitialShown = false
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
