/*
 * Hooks DalveroVpnAppLifecycle into Expo's application lifecycle so the always-on callback is
 * registered at process start.
 */
package com.dalvero.vpn.module

import android.content.Context
import expo.modules.core.interfaces.ApplicationLifecycleListener

class DalveroVpnPackage : expo.modules.core.interfaces.Package {
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
    listOf(DalveroVpnAppLifecycle())
}
