// Stand-in for Firebase Crashlytics (not served by Maven Central): the one member the app calls,
// log, writes its breadcrumb to the app's log (FlipLog), as there is no crash service here.
package com.google.firebase.crashlytics

import flipboard.util.FlipLog

class FirebaseCrashlytics private constructor() {
    private val log = FlipLog.create("crashlytics")

    fun log(message: String) = log.info("%s", message)

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
