/*
 * Wraps Firebase Remote Config for flags covering rewarded ads, solution feedback, the
 * mixed-result default and the ad-free period after install. init sets a minimum fetch interval
 * and installs in-app defaults from an XML resource. It then starts one fetch, whose values are
 * activated only if it succeeds. The getters read the active values at call time, so they return
 * the XML defaults until an activation happens.
 */
package com.ba.fractioncalculator.firebaseservices

import android.app.Activity

import com.ba.fractioncalculator.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

object FirebaseRemoteConfigService {

    private const val REWARDED_ADS_ENABLED_KEY = "rewarded_ads_enabled"
    private const val SOLUTION_FEEDBACK_ENABLED_KEY = "solution_feedback_enabled"
    private const val SOLUTION_FEEDBACK_STORE_POSITIVES_KEY = "solution_feedback_store_positive"
    private const val NO_ADS_MINUTES_KEY = "no_ads_minutes_after_install"
    private const val MIXED_RESULT_DEFAULT_KEY = "settings_mixed_result_default"


    fun init(activity: Activity){
        // set settings
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(
            FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build()
        )
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        // fetch config
        fetchConfig(activity)
    }


    /**
     * Passes 43200 seconds (12 hours) as this fetch's cache expiration. The listener is bound to
     * the activity, so if the activity stops first, activate is skipped for this fetch.
     */
    private fun fetchConfig(activity: Activity){
        // get config from remote
        FirebaseRemoteConfig.getInstance().fetch(43200).addOnCompleteListener(activity){task ->
            if(task.isSuccessful){
                // Fetched values stay pending until activated; without this call the getters keep
                // returning the older values.
                FirebaseRemoteConfig.getInstance().activate()
            }
        }
    }


    /********************************************************************************/
    /*                                   settings                                   */
    /********************************************************************************/


    fun isRewardedAdsEnabled(): Boolean{
        return FirebaseRemoteConfig.getInstance().getBoolean(REWARDED_ADS_ENABLED_KEY)
    }


    fun isSolutionFeedbackEnabled(): Boolean{
        return FirebaseRemoteConfig.getInstance().getBoolean(SOLUTION_FEEDBACK_ENABLED_KEY)
    }


    fun isSolutionFeedbackStorePositives(): Boolean{
        return FirebaseRemoteConfig.getInstance().getBoolean(SOLUTION_FEEDBACK_STORE_POSITIVES_KEY)
    }


    fun isMixedResultSelected(): Boolean{
        return FirebaseRemoteConfig.getInstance().getBoolean(MIXED_RESULT_DEFAULT_KEY)
    }


    fun getNoAdsMinutesAfterInstall() : Long{
        // If the key has neither a remote nor an XML default value, getLong returns 0.
        return FirebaseRemoteConfig.getInstance().getLong(NO_ADS_MINUTES_KEY)
    }
}
