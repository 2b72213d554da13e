/*
 * Stand-in for Cloud Firestore, written for this app: Google's servers can't be reached here,
 * so each collection keeps the documents added to it in memory, and each one is logged
 * (tag FirebaseFirestore) with its fields.
 */
package com.google.firebase.firestore

import android.util.Log
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseFirestore private constructor() {
    private val collections = HashMap<String, CollectionReference>()

    fun collection(collectionPath: String): CollectionReference =
        collections.getOrPut(collectionPath) { CollectionReference(collectionPath) }

    companion object {
        private val instance = FirebaseFirestore()

        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val path: String) {
    private val documents = LinkedHashMap<String, Map<String, Any>>()

    fun add(data: Map<String, Any>): Task<DocumentReference> {
        val reference = DocumentReference(path, UUID.randomUUID().toString())
        documents[reference.id] = HashMap(data)
        Log.i("FirebaseFirestore", "added $path/${reference.id} ${data.toSortedMap()}")
        return Task.forResult(reference)
    }
}

class DocumentReference internal constructor(val path: String, val id: String)
