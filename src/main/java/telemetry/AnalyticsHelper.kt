/*
 * Holds one FirebaseAnalytics instance in a lateinit field, so init must run before either logging
 * method, or reading that field throws UninitializedPropertyAccessException.
 */
package telemetry

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsHelper {

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    fun init(context: Context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // Every analytics user is tagged dev_mode with the value PRODUCTION.
        mFirebaseAnalytics.setUserProperty("dev_mode", "PRODUCTION")
    }

    fun logSelectContent(key: String, value: String) {
        val bundle = Bundle().apply {
            putString(key, value)
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    fun logEvent(key: String) {
        mFirebaseAnalytics.logEvent(key, null)
    }
}
