package com.dalvatro.sscappstore

import android.app.Application

/**
 * The custom Application class for the app.
 *
 * This class is instantiated once when the application process is created and is kept alive
 * for the entire duration of the app. It serves as the central place for
 * application-wide initialization.
 */
class MainApplication : Application() {

    /**
     * Called when the application is starting, before any other application objects have been created.
     * This implementation currently does not perform any specific initialization.
     */
    override fun onCreate() {
        // Runs once per process, before any activity or service is created, so application-wide
        // setup belongs after super.onCreate().
        super.onCreate()
    }
}
