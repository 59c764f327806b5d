/*
 * Drives the module as a script under Robolectric: each space-separated word of the steps system
 * property is one of four things, namely a function call, an answer to the VPN consent dialog, a
 * drop of the VPN service or an always-on start. A call's promise stays in open until it settles,
 * and that may happen only after a later step, such as a consent answer. Every step ends by
 * printing and removing the promises that have settled. pump acts as Android starting GoBackend's
 * VpnService, so service always holds the newest one.
 */
package com.dalvero.vpn.module

import android.app.Activity
import android.app.NotificationManager
import com.dalvero.vpn.stubs.InMemoryAndroidKeyStore
import com.wireguard.android.backend.GoBackend
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/**
 * The start: plays Android, the app and Expo around the module, then runs each step of -Dsteps
 * (see the README) and prints its outcome.
 */
@RunWith(RobolectricTestRunner::class)
class DalveroVpnExample {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * Null until pump has created a service, and replaced on each later start, so drop and alwaysOn
   * act on the newest service.
   */
  private var service: ServiceController<GoBackend.VpnService>? = null
  private val open = mutableListOf<Pair<String, Promise>>()

  @Test
  fun run() {
    // Runs first, so any key the module asks of AndroidKeyStore comes from this in-memory store.
    InMemoryAndroidKeyStore.install()
    // App start as the host runs it, before the module exists.
    DalveroVpnPackage().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) }
    val module = DalveroVpnModule().apply { appContext = AppContext(app, activity) }.definition()
    module.create()
    // With no property, or only spaces, there are no steps.
    for (step in System.getProperty("steps", "").split(' ').filter { it.isNotEmpty() }) {
      when (step) {
        "approve", "deny" -> {
          // Drains every Activity started for a result and keeps the last one, so older dialogs
          // are dropped unanswered.
          val dialog = generateSequence { shadowOf(activity).nextStartedActivityForResult }.lastOrNull()
          if (dialog == null) println("$step: no consent dialog open")
          else if (step == "approve") ShadowVpnService.setPrepareResult(null)
          val result = if (step == "approve") Activity.RESULT_OK else Activity.RESULT_CANCELED
          dialog?.let { module.activityResult(activity, OnActivityResultPayload(it.requestCode, result, null)) }
          println(step)
        }
        "drop" -> {
          service?.destroy()
          val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
          val posted = nm.allNotifications.map { it.extras.getString("android.title") }
          // The condition never holds, so this always waits the full 2.5 s, creating any service
          // the module starts again in that time.
          pump(2500) { false }
          println("drop: notifications $posted, tunnel ${DalveroVpnManager.currentState(app)}")
        }
        "alwaysOn" -> {
          // A start with no intent stands for the system starting the service by itself.
          service?.get()?.onStartCommand(null, 0, 0)
          pump(2500) { false }
          println("alwaysOn: tunnel ${DalveroVpnManager.currentState(app)}")
        }
        else -> {
          val promise = Promise()
          // For example, installProfile=wg.conf calls installProfile with that file's text as its
          // only argument, and a bare name passes no arguments.
          val args = if ('=' in step) listOf(File(step.substringAfter('=')).readText()) else emptyList()
          module.call(step.substringBefore('='), args, promise)
          // Also stops early when a consent dialog appears, only peeking at it so that a following
          // approve or deny step can take it.
          pump(5000) { promise.isSettled || shadowOf(activity).peekNextStartedActivityForResult() != null }
          if (!promise.isSettled) println("$step: pending")
          open += step to promise
        }
      }
      // Promises from earlier steps are checked too, so one settled by a consent answer is printed
      // at that step.
      open.removeIf { (name, promise) ->
        val error = promise.error
        if (promise.isSettled) println("$name: " + (error?.let { "${it.code} ${it.message}" } ?: promise.value))
        promise.isSettled
      }
    }
  }

  /** Waits until [done], meanwhile creating GoBackend's VpnService whenever it is started, as Android does. */
  private fun pump(millis: Long, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) {
      shadowOf(app).nextStartedService?.let { service = Robolectric.buildService(GoBackend.VpnService::class.java, it).create() }
      Thread.sleep(20)
    }
  }
}
