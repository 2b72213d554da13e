/*
 * Builds Firestore documents that record a user's verdict on a solved expression and adds each one
 * under an ID that Firestore generates. Negative feedback carries the user's text, option, app
 * version and device details, while positive feedback stores only the expression, flag, time and
 * country. The success listeners do nothing and failures are dropped, so callers never learn the
 * outcome.
 */
package telemetry

import android.content.Context
import android.content.pm.PackageManager
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.ba.fractioncalculator.utils.DeviceUtils
import java.util.Date

object FeedbackRepository {
    /**
     * getPackageInfo for the app's own package name is what can raise this exception.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun submitNegativeFeedback(context: Context, expression: String, userText: String, userOption: String) {
        val db = FirebaseFirestore.getInstance()

        // A null country or language is stored as an empty string, so those fields are always
        // strings.
        val data = hashMapOf(
                "expression"  to expression,
                "positive"    to false,
                "date_added"  to Timestamp(Date()),
                "user_text"   to userText,
                "user_option" to userOption,
                "app_version" to context.packageManager.getPackageInfo(context.packageName, 0).versionName,
                "moodel_type" to DeviceUtils.getDeviceName(),
                "country"     to (DeviceUtils.getDeviceCountry(context) ?: ""),
                "language"    to (DeviceUtils.getDeviceLanguage(context) ?: "")
        )

        // The collection name embeds userOption, so option wrong is written to
        // solution_feedback_negative.wrong, one collection per option.
        db.collection("solution_feedback_negative.$userOption").add(data)
                .addOnSuccessListener(NegativeFeedbackCallback)
                .addOnFailureListener { }
    }

    fun submitPositiveFeedback(context: Context, expression: String) {
        val db = FirebaseFirestore.getInstance()

        val data = hashMapOf(
                "expression" to expression,
                "positive"   to true,
                "date_added" to Timestamp(Date()),
                "country"    to (DeviceUtils.getDeviceCountry(context) ?: "")
        )

        db.collection("solution_feedback_positive").add(data)
                .addOnSuccessListener(PositiveFeedbackCallback)
                .addOnFailureListener { }
    }
}
