/*
 * Sends usage events to Firebase Analytics through one client held by this singleton. init must
 * run first: it creates the client and sets a dev_mode user property. Both logging methods read
 * the lateinit field, so they throw if init was never called.
 */
package com.ba.fractioncalculator.firebaseservices

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseAnalyticsService {

    /* public keys */
    const val FIREBASE_ANALYTICS_EVENT_SHOW_SOLUTION = "show_solution"
    const val FIREBASE_ANALYTICS_EVENT_SOLUTION_FEEDBACK_POSITIVE = "solution_feedback_positive"
    const val FIREBASE_ANALYTICS_EVENT_SOLUTION_FEEDBACK_NEGATIVE = "solution_feedback_negative"
    const val FIREBASE_ANALYTICS_EVENT_BTN_MAIN = "btn_main_click"
    const val FIREBASE_ANALYTICS_EVENT_BTN_UP_FRACT = "btn_up_fract_click"
    const val FIREBASE_ANALYTICS_EVENT_BTN_DOWN_FRACT = "btn_down_fract_click"
    const val FIREBASE_ANALYTICS_EVENT_CHOOSE_THEME = "choose_theme"
    const val FIREBASE_ANALYTICS_EVENT_CHOOSE_COLOR = "choose_color"
    const val FIREBASE_ANALYTICS_EVENT_SWITCH_TO_COMPARE_MODE = "switch_to_compare_mode"
    const val FIREBASE_ANALYTICS_EVENT_SHOW_HISTORY = "show_history"
    const val FIREBASE_ANALYTICS_EVENT_CLEAR_HISTORY = "clear_history"
    const val FIREBASE_ANALYTICS_EVENT_CHOOSE_KEYPAD_ALIGNMENT = "choose_keypad_align"
    const val FIREBASE_ANALYTICS_EVENT_REWARD_AVAILABLE = "reward_ad_available"


    /**
     * Set only by init; any log call made before that throws UninitializedPropertyAccessException.
     */
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics


    fun init(context: Context) {
        // get instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // user properties
        mFirebaseAnalytics.setUserProperty("dev_mode", "PRODUCTION")
    }


    /**
     * Uses key itself as the event name and sends no parameters, so passing
     * FIREBASE_ANALYTICS_EVENT_SHOW_HISTORY records an event named show_history.
     */
    fun logSpecificEvent(key: String) {
        mFirebaseAnalytics.logEvent(key, null)
    }


    /**
     * Here key is a parameter name, not the event name: logEvent("theme", "dark") records a
     * SELECT_CONTENT event that carries theme=dark.
     */
    fun logEvent(key: String, value: String) {
        val bundle = Bundle()
        bundle.putString(key, value)
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }
}
