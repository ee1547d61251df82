package com.lorverix.couple_counter

import analytics.EventLogger
import app.BaseApplication
import com.facebook.FacebookSdk

class MyApp : BaseApplication() {
    override fun onCreate() {
        // super.onCreate runs first so BaseApplication's setup precedes these calls.
        super.onCreate()
        FacebookSdk.M(this)
        EventLogger.Companion.activate(this)
        FacebookSdk.W(true)
        FacebookSdk.X(true)
        FacebookSdk.V(true)
        FacebookSdk.j()
    }
}
