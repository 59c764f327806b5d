package com.dalvero.vpn.module

import android.app.Application
import com.wireguard.android.backend.GoBackend
import expo.modules.core.interfaces.ApplicationLifecycleListener
import kotlin.concurrent.thread

/**
 * Runs at process start, before any Activity. Registers GoBackend's always-on
 * callback so the stored tunnel config is brought back up on a worker thread.
 */
class DalveroVpnAppLifecycle : ApplicationLifecycleListener {
  override fun onCreate(application: Application) {
    // The always-on callback brings the stored config back up, on a new thread because bringUp
    // blocks.
    GoBackend.setAlwaysOnCallback {
      thread {
        try {
          DalveroVpnManager.bringUp(application)
        } catch (_: Exception) {
          // Best effort; failures are ignored.
        }
      }
    }
  }
}
