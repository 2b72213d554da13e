package telemetry

import android.content.Context
import android.content.pm.PackageManager
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import app.util.AdHelper
import java.util.Date

object FeedbackRepository {
    @Throws(PackageManager.NameNotFoundException::class)
    fun submitNegativeFeedback(context: Context, expression: String, userText: String, userOption: String) {
        val db = FirebaseFirestore.getInstance()

        val data = hashMapOf(
                "expression"  to expression,
                "positive"    to false,
                "date_added"  to Timestamp(Date()),
                "user_text"   to userText,
                "user_option" to userOption,
                "app_version" to context.packageManager.getPackageInfo(context.packageName, 0).versionName,
                "moodel_type" to AdHelper.modelType(),
                "country"     to (AdHelper.country(context) ?: ""),
                "language"    to (AdHelper.language(context) ?: "")
        )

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
                "country"    to (AdHelper.country(context) ?: "")
        )

        db.collection("solution_feedback_positive").add(data)
                .addOnSuccessListener(PositiveFeedbackCallback)
                .addOnFailureListener { }
    }
}
