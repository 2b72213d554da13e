/*
 * Stand-in for Google Play services' tasks (com.google.android.gms.tasks), written for this app:
 * the Firebase stand-ins in stubs/ answer at once, so a Task is born complete, with its result
 * or its failure, and each listener added runs right away.
 */
package com.google.android.gms.tasks

import android.app.Activity

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> private constructor(private val result: T?, private val exception: Exception?) {

    val isSuccessful: Boolean
        get() = exception == null

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (isSuccessful) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        exception?.let { listener.onFailure(it) }
        return this
    }

    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }

    companion object {
        fun <T> forResult(result: T?): Task<T> = Task(result, null)

        fun <T> forException(exception: Exception): Task<T> = Task(null, exception)
    }
}
