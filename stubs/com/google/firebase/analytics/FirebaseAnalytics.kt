/*
 * Stand-in for Firebase Analytics, written for this app: Google's servers can't be reached here,
 * so each user property and each event is written to the log (tag FirebaseAnalytics) instead.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "user property $name=$value")
    }

    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" } ?: ""
        Log.i(TAG, "event $name {$values}")
    }

    object Event {
        const val SELECT_CONTENT = "select_content"
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        /**
         * Context is ignored, unlike Analytics, which builds from it.
         */
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
