/*
 * Tests the module through its definition as the Expo host would: each function is called by name
 * with a Promise, and consent dialogs are answered through activityResult. Outcomes are checked in
 * the promise, the stored preferences, the VPN config the shadow builder keeps, the posted
 * notifications and the tunnel state. Static state that outlives a test, namely the key store, the
 * manager's backend and GoBackend's service future, is reset before each test, and a VpnService is
 * created so GoBackend has one to bring tunnels up in. Consent is set through ShadowVpnService's
 * prepare result, where null means granted and an Intent means a dialog is needed.
 */
package com.dalvero.vpn.module

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import com.dalvero.vpn.stubs.InMemoryAndroidKeyStore
import com.dalvero.vpn.stubs.ShadowVpnServiceBuilder
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DalveroVpnModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val vpn = DalveroVpnModule().apply { appContext = AppContext(app, activity) }
  private val module = vpn.definition()
  private lateinit var service: org.robolectric.android.controller.ServiceController<GoBackend.VpnService>
  /**
   * Fresh random keys are made for each test instance, and the peer's public key comes from a
   * second, unrelated pair.
   */
  private val config = """
    [Interface]
    PrivateKey = ${KeyPair().privateKey.toBase64()}
    Address = 10.8.0.2/32
    DNS = 10.8.0.1

    [Peer]
    PublicKey = ${KeyPair().publicKey.toBase64()}
    AllowedIPs = 0.0.0.0/0
    Endpoint = 127.0.0.1:51820
  """.trimIndent()

  @Before
  fun start() {
    InMemoryAndroidKeyStore.install()
    // Cleared so that no backend kept in this static field by an earlier test carries over.
    ReflectionHelpers.setStaticField(DalveroVpnManager::class.java, "backendInstance", null)
    // An empty future, which the service created next fills, rather than one holding a service of
    // an earlier test.
    ReflectionHelpers.setStaticField(GoBackend::class.java, "vpnService", CompletableFuture<Any>())
    service = Robolectric.buildService(GoBackend.VpnService::class.java).create()
  }

  private fun begin(name: String, vararg args: Any?) = Promise().also { module.call(name, args.toList(), it) }

  /**
   * Fails the test unless the promise settles within await's default of ten seconds.
   */
  private fun call(name: String, vararg args: Any?) = begin(name, *args).also { assertTrue(it.await()) }

  private fun code(promise: Promise) = promise.also { it.await() }.error?.code

  /**
   * By default takes the next dialog started for a result and answers with its request code.
   */
  private fun answer(result: Int, requestCode: Int = shadowOf(activity).nextStartedActivityForResult.requestCode) =
    module.activityResult(activity, OnActivityResultPayload(requestCode, result, null))

  private fun install(text: String = config) {
    // Consent counts as granted, so installProfile settles without a dialog.
    ShadowVpnService.setPrepareResult(null)
    assertNull(call("installProfile", text).error)
  }

  private fun state() = DalveroVpnManager.currentState(app)

  private fun waitFor(condition: () -> Boolean) {
    // Checks up to 100 times, 50 ms apart (about five seconds), then makes one last check that
    // must hold.
    repeat(100) { if (!condition()) Thread.sleep(50) }
    assertTrue(condition())
  }

  private fun titles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    .map { it.channelId + ": " + it.extras.getString("android.title") }

  @Test
  fun generateKeyPair() {
    val keys = call("generateKeyPair").value as Map<*, *>
    val private = Key.fromBase64(keys["privateKey"] as String)
    assertEquals(KeyPair(private).publicKey.toBase64(), keys["publicKey"])
  }

  @Test
  fun installProfileAsksConsentThenStoresEncrypted() {
    assertEquals(false, call("hasProfile").value)
    // No prepare result is set, so a dialog opens and the promise waits for its answer.
    val promise = begin("installProfile", config)
    assertFalse(promise.isSettled)
    answer(Activity.RESULT_OK)
    assertTrue(promise.await() && promise.error == null)
    assertEquals(true, call("hasProfile").value)
    // No stored value may hold the config's PrivateKey line in plain text.
    assertTrue(app.getSharedPreferences(DalveroVpnManager.PREFS_FILE, 0).all.values.none { "PrivateKey" in "$it" })
    assertTrue(ShadowLog.getLogs().none { "cannot use Android Keystore" in it.msg })
  }

  @Test
  fun installProfileErrors() {
    install()
    // A rejected config leaves the earlier profile in place, as the next check shows.
    assertEquals("ERR_INVALID_CONFIG", code(call("installProfile", "[Interface]\nPrivateKey = x")))
    assertEquals(config, DalveroVpnManager.rawConfig(app))
    ShadowVpnService.setPrepareResult(Intent())
    // A second consent request made while one is open cancels the first.
    val first = begin("installProfile", config)
    val second = begin("requestPermission")
    assertEquals("ERR_CANCELLED", code(first))
    // An answer with request code 1 leaves the second request open, and the cancel that follows
    // rejects it as denied.
    answer(Activity.RESULT_OK, requestCode = 1)
    assertFalse(second.isSettled)
    answer(Activity.RESULT_CANCELED)
    assertEquals("ERR_VPN_PERMISSION_DENIED", code(second))
    vpn.appContext.currentActivity = null
    assertEquals("ERR_NO_ACTIVITY", code(call("installProfile", config)))
  }

  @Test
  fun requestPermission() {
    val promise = begin("requestPermission")
    assertFalse(promise.isSettled)
    ShadowVpnService.setPrepareResult(null)
    answer(Activity.RESULT_OK)
    assertTrue(promise.await() && promise.error == null)
  }

  @Test
  fun connectExcludesTheAppItself() {
    install()
    assertEquals("disconnected", call("getStatus").value)
    assertNull(call("connect").error)
    assertEquals("connected", call("getStatus").value)
    // The app's own package is kept out of the tunnel.
    assertEquals(listOf(app.packageName), ShadowVpnServiceBuilder.established!!.disallowedApplications)
    assertEquals(config, DalveroVpnManager.rawConfig(app))
  }

  @Test
  fun connectKeepsExcludedApplicationsOfTheConfig() {
    // Installed first, because the shadow builder's verifyApp throws for packages that are not
    // installed.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.example" })
    install(config.replace("DNS", "ExcludedApplications = org.example\nDNS"))
    assertNull(call("connect").error)
    assertEquals(listOf("org.example"), ShadowVpnServiceBuilder.established!!.disallowedApplications)
    install(config.replace("DNS", "IncludedApplications = org.example\nDNS"))
    assertNull(call("connect").error)
    assertEquals(listOf("org.example"), ShadowVpnServiceBuilder.established!!.allowedApplications)
  }

  @Test
  fun connectErrors() {
    assertEquals("ERR_NO_PROFILE", code(call("connect")))
    install()
    ShadowVpnService.setPrepareResult(Intent())
    // Without consent, connect rejects at once and starts no dialog.
    assertEquals("ERR_VPN_PERMISSION_REQUIRED", code(call("connect")))
  }

  @Test
  fun connectWhenConnectedRaisesNoAlarm() {
    install()
    call("connect")
    assertNull(call("connect").error)
    assertEquals(Tunnel.State.UP, state())
    assertEquals(listOf<String>(), titles())
  }

  @Test
  fun disconnectWarnsOfNothing() {
    install()
    call("connect")
    assertNull(call("disconnect").error)
    assertEquals("disconnected", call("getStatus").value)
    assertEquals(listOf<String>(), titles())
  }

  @Test
  fun removeProfile() {
    install()
    call("connect")
    assertNull(call("removeProfile").error)
    assertEquals(false, call("hasProfile").value)
    assertEquals(Tunnel.State.DOWN, state())
  }

  @Test
  fun alwaysOnStartBringsTheTunnelUp() {
    install()
    val atAppStart = { DalveroVpnPackage().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) } }
    for (register in listOf(atAppStart, module::create)) {
      // Cleared each round, so only the registration under test can react to the start.
      ReflectionHelpers.setStaticField(GoBackend::class.java, "alwaysOnCallback", null)
      register()
      // A start with no intent stands for the system starting the service by itself.
      service.get().onStartCommand(null, 0, 0)
      waitFor { state() == Tunnel.State.UP }
      call("disconnect")
    }
  }

  @Test
  fun dropWarnsAndComesBackWithConsentOnly() {
    install()
    call("connect")
    service.destroy()
    // The drop posts exactly one warning, on the dalvero_protection channel.
    assertEquals(listOf("dalvero_protection: DalveRo koruması kapandı"), titles())
    service = Robolectric.buildService(GoBackend.VpnService::class.java).create()
    // With consent still granted, a new service brings the tunnel back up.
    waitFor { state() == Tunnel.State.UP }
    // Consent is revoked at the moment of the drop, and although it is granted again before the
    // service returns, the tunnel is still down two seconds later.
    ShadowVpnService.setPrepareResult(Intent())
    service.destroy()
    ShadowVpnService.setPrepareResult(null)
    service = Robolectric.buildService(GoBackend.VpnService::class.java).create()
    Thread.sleep(2000)
    assertEquals(Tunnel.State.DOWN, state())
  }
}
