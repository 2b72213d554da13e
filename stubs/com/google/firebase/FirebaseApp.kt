/*
 * Stand-in for Firebase's FirebaseApp, written for this app: it holds the application's context
 * for the other Firebase stand-ins in stubs/ (remote config reads its defaults through it).
 */
package com.google.firebase

import android.content.Context
import java.util.Date

class FirebaseApp private constructor(val applicationContext: Context) {

    companion object {
        private var defaultApp: FirebaseApp? = null

        /**
         * Unlike Firebase, a repeat call replaces the default.
         */
        fun initializeApp(context: Context): FirebaseApp =
            FirebaseApp(context.applicationContext).also { defaultApp = it }

        fun getInstance(): FirebaseApp =
            defaultApp ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process")
    }
}

/** Stand-in for Firebase's Timestamp: the moment a document records. */
data class Timestamp(val date: Date)
