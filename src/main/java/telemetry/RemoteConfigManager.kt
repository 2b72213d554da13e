/*
 * Sets up Firebase Remote Config and exposes typed reads of its flags. initialize applies the
 * settings and the in-app XML defaults, then starts a fetch. Fetched values are activated only
 * when that fetch succeeds, so until then each getter returns the defaults or values activated
 * earlier. Each getter reads the shared singleton afresh.
 */
package telemetry

import android.app.Activity
import com.ba.fractioncalculator.R
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

object RemoteConfigManager {

    fun initialize(activity: Activity) {

        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600L)
            .build()

        FirebaseRemoteConfig.getInstance().apply {
            // Neither async call is awaited, so the fetch below starts without waiting for them.
            setConfigSettingsAsync(configSettings)
            setDefaultsAsync(R.xml.remote_config_defaults)
        }

        fetchConfig(activity)
    }

    /**
     * The completion listener is tied to the activity, so it is removed if the activity stops
     * before the fetch ends.
     */
    private fun fetchConfig(activity: Activity) {
        // cached values are considered fresh for 12 hours
        FirebaseRemoteConfig.getInstance().fetch(43200L)
            .addOnCompleteListener(activity) { task ->
                activateIfFetched(task)
            }
    }

    private fun activateIfFetched(task: Task<Void>) {
        if (task.isSuccessful) {
            FirebaseRemoteConfig.getInstance().activate()
        }
    }

    fun isRewardedAdsEnabled() = FirebaseRemoteConfig.getInstance().getBoolean("rewarded_ads_enabled")

    fun isMixedResultDefault() = FirebaseRemoteConfig.getInstance().getBoolean("settings_mixed_result_default")

    fun isSolutionFeedbackEnabled() = FirebaseRemoteConfig.getInstance().getBoolean("solution_feedback_enabled")

    fun isSolutionFeedbackStorePositive() = FirebaseRemoteConfig.getInstance().getBoolean("solution_feedback_store_positive")

    /**
     * getLong returns 0 when the key has no default and no fetched value.
     */
    fun getNoAdsMinutesAfterInstall() = FirebaseRemoteConfig.getInstance().getLong("no_ads_minutes_after_install")
}
