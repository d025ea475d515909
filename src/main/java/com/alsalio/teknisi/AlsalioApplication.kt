/*
 * Supplies WorkManager's configuration from the Application itself, built with every builder
 * default and no custom worker factory.
 */
package com.alsalio.teknisi

import android.app.Application
import androidx.work.Configuration

/**
 * Initializes WorkManager on demand for AppUpdateWorker.schedule, on a device and under
 * Robolectric alike.
 */
class AlsalioApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
