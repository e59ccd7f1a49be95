// Stand-in for Firebase Cloud Messaging, whose push servers no machine here reaches: it keeps the
// topics this device subscribes to, so that a test can read them, and completes each task at once.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task

class FirebaseMessaging private constructor() {
    val topics = mutableSetOf<String>()

    fun subscribeToTopic(topic: String): Task<Void?> {
        topics.add(topic)
        return Task(true)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
