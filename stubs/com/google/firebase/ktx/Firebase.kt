// Stand-in for Firebase's Kotlin entry point (the Firebase Cloud Messaging client does not
// resolve from Maven Central and its servers can't be reached here): only what the app calls.
package com.google.firebase.ktx

object Firebase
