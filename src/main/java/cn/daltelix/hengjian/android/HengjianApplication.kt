/*
 * Application class that gives WorkManager its configuration when WorkManager first initialises
 * itself.
 */
package cn.daltelix.hengjian.android

import android.app.Application
import androidx.work.Configuration

/** Lets WorkManager initialise on demand (also where the startup provider does not run). */
class HengjianApplication : Application(), Configuration.Provider {
    /**
     * The builder has no settings applied, so every WorkManager option keeps its library default.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
