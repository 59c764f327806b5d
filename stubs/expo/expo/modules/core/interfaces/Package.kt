// Stand-in for Expo's module core (expo-modules-core), which cannot be built here.
package expo.modules.core.interfaces

import android.app.Application
import android.content.Context

/** Called by the host when the application process starts. */
interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}
}

/** What the host asks each package for at app start. */
interface Package {
  /**
   * Expo's Package also declares other factories, for example one for React activity lifecycle
   * listeners.
   */
  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = emptyList()
}
