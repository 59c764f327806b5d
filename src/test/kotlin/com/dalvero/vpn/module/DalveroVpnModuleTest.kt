package com.dalvero.vpn.module

import android.app.Application
import android.app.NotificationManager
import com.dalvero.vpn.stubs.InMemoryAndroidKeyStore
import com.dalvero.vpn.stubs.ShadowVpnServiceBuilder
import com.wireguard.android.backend.GoBackend
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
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
  private val app: Application = RuntimeEnvironment.getApplication()
  private lateinit var module: ModuleDefinition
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
    ReflectionHelpers.setStaticField(DalveroVpnManager::class.java, "backendInstance", null)
    ReflectionHelpers.setStaticField(GoBackend::class.java, "vpnService", CompletableFuture<Any>())
    Robolectric.setupService(GoBackend.VpnService::class.java)
    module = DalveroVpnModule().apply { appContext = AppContext(app, null) }.definition().apply { create() }
  }

  private fun call(name: String, vararg args: Any?): Promise =
    Promise().also { module.call(name, args.toList(), it); assertTrue(it.await()) }

  private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

  @Test
  fun generateKeyPair() {
    val keys = call("generateKeyPair").value as Map<*, *>
    val private = Key.fromBase64(keys["privateKey"] as String)
    assertEquals(KeyPair(private).publicKey.toBase64(), keys["publicKey"])
  }

  @Test
  fun connectAndDisconnect() {
    ShadowVpnService.setPrepareResult(null)
    assertNull(call("installProfile", config).error)
    assertEquals(true, call("hasProfile").value)
    assertTrue(app.getSharedPreferences(DalveroVpnManager.PREFS_FILE, 0).all.values.none { "PrivateKey" in "$it" })
    assertTrue(ShadowLog.getLogs().none { "cannot use Android Keystore" in it.msg })
    assertNull(call("connect").error)
    assertTrue(app.packageName in ShadowVpnServiceBuilder.established!!.disallowedApplications)
    assertEquals("connected", call("getStatus").value)
    assertNull(call("disconnect").error)
    assertEquals("disconnected", call("getStatus").value)
    assertTrue(notifications().isEmpty())
  }
}
