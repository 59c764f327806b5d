package com.dalvero.vpn.module

import android.app.Application
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DalveroVpnModuleTest {
  private val app: Application = RuntimeEnvironment.getApplication()

  private fun call(name: String, vararg args: Any?): Promise {
    val module = DalveroVpnModule().apply { appContext = AppContext(app, null) }
    val definition = module.definition().apply { create() }
    return Promise().also { definition.call(name, args.toList(), it); assertTrue(it.await()) }
  }

  @Test
  fun generateKeyPair() {
    val keys = call("generateKeyPair").value as Map<*, *>
    val private = Key.fromBase64(keys["privateKey"] as String)
    assertEquals(KeyPair(private).publicKey.toBase64(), keys["publicKey"])
  }
}
