// Stand-in for Google Play services' Task, for the Firebase Cloud Messaging stand-in: a task that
// has already completed.
package com.google.android.gms.tasks

class Task<T>(val isSuccessful: Boolean) {
    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> {
        listener(this)
        return this
    }
}
