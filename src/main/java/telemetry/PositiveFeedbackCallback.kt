/*
 * Success listener for positive-feedback writes that ignores the new document's reference.
 */
package telemetry

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference

internal object PositiveFeedbackCallback : OnSuccessListener<DocumentReference> {
    override fun onSuccess(reference: DocumentReference) {}
}
