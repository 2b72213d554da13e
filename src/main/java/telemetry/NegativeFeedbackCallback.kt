/*
 * Success listener for negative-feedback writes that ignores the new document's reference.
 */
package telemetry

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference

internal object NegativeFeedbackCallback : OnSuccessListener<DocumentReference> {
    override fun onSuccess(reference: DocumentReference) {}
}
