/*
 * Application subclass that, after BaseApplication's setup, initializes the Facebook SDK, starts
 * app-event logging and turns on auto-init, automatic event logging and advertiser ID collection
 * before full initialization.
 */
package com.lorverix.couple_counter

import app.BaseApplication
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

class MyApp : BaseApplication() {
    override fun onCreate() {
        super.onCreate()
        FacebookSdk.sdkInitialize(this)
        AppEventsLogger.activateApp(this)
        FacebookSdk.setAutoInitEnabled(true)
        FacebookSdk.setAutoLogAppEventsEnabled(true)
        FacebookSdk.setAdvertiserIDCollectionEnabled(true)
        FacebookSdk.fullyInitialize()
    }
}
