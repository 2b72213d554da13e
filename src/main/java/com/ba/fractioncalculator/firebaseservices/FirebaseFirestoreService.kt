/*
 * Saves solution feedback to Firestore as new documents with generated IDs. Positive votes go to
 * one collection, and negative ones go to a collection chosen by the user's option. Each save
 * builds a map from the private field-name constants and stamps it with the current time and the
 * device country before passing it to add(). The write is asynchronous and both listeners are
 * empty, so the methods return at once and callers never learn whether the write succeeded.
 */
package com.ba.fractioncalculator.firebaseservices

import android.content.Context
import android.content.pm.PackageManager

import com.ba.fractioncalculator.utils.DeviceUtils
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore

import java.util.Date

object FirebaseFirestoreService {

    private const val COLLECTION_SOLUTION_FEEDBACK_POS = "solution_feedback_positive"
    private const val COLLECTION_SOLUTION_FEEDBACK_NEG = "solution_feedback_negative"

    private const val FIELD_EXPRESSION = "expression"
    private const val FIELD_POSITIVE = "positive"
    private const val FIELD_DATE_ADDED = "date_added"
    private const val FIELD_USER_TEXT = "user_text"
    private const val FIELD_USER_OPTION = "user_option"
    private const val FIELD_APP_VERSION = "app_version"
    private const val FIELD_COUNTRY = "country"
    private const val FIELD_LANGUAGE = "language"
    /**
     * Records are stored under this exact string, so changing it puts new records under a
     * different key from earlier ones.
     */
    private const val FIELD_MODEL_TYPE = "moodel_type"


    /***********************************************************************************/
    /*                  storing positive solution feedback into Firestore              */
    /***********************************************************************************/


    fun savePositiveSolutionFeedback(context: Context, expression: String) {

        val db = FirebaseFirestore.getInstance()

        // A null country is stored as an empty string, so the field is always present as a string.
        val record = hashMapOf(
            FIELD_EXPRESSION to expression,
            FIELD_POSITIVE to true,
            FIELD_DATE_ADDED to Timestamp(Date()),
            FIELD_COUNTRY to (DeviceUtils.getDeviceCountry(context) ?: "")
        )

        db.collection(COLLECTION_SOLUTION_FEEDBACK_POS)
            .add(record)
            .addOnSuccessListener {
            }
            .addOnFailureListener {
            }
    }


    /***********************************************************************************/
    /*                  storing negative solution feedback into Firestore              */
    /***********************************************************************************/


    @Throws(PackageManager.NameNotFoundException::class)
    fun saveNegativeSolutionFeedback(context: Context, expression: String, userText: String, userOption: String) {

        /* prepare record */
        val db = FirebaseFirestore.getInstance()
        // getPackageInfo can throw NameNotFoundException, which propagates before anything is
        // written. The collection name is the negative prefix, a dot, then userOption. For
        // example, option "wrong" writes to solution_feedback_negative.wrong, so each distinct
        // option gets its own collection.
        val record = hashMapOf(
            FIELD_EXPRESSION to expression,
            FIELD_POSITIVE to false,
            FIELD_DATE_ADDED to Timestamp(Date()),
            FIELD_USER_TEXT to userText,
            FIELD_USER_OPTION to userOption,
            FIELD_APP_VERSION to context.packageManager.getPackageInfo(context.packageName, 0).versionName,
            FIELD_MODEL_TYPE to DeviceUtils.getDeviceName(),
            FIELD_COUNTRY to (DeviceUtils.getDeviceCountry(context) ?: ""),
            FIELD_LANGUAGE to (DeviceUtils.getDeviceLanguage(context) ?: "")
        )

        /* push into firestore */
        db.collection("$COLLECTION_SOLUTION_FEEDBACK_NEG.$userOption")
            .add(record)
            .addOnSuccessListener {
            }
            .addOnFailureListener {
            }
    }
}
