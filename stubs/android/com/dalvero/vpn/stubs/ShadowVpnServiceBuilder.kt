// Stand-in for what the phone's VPN system service answers to VpnService.Builder: a Robolectric shadow
// of the calls that fail on the JVM, so that GoBackend can bring a tunnel up. Named in
// src/test/resources/robolectric.properties.
package com.dalvero.vpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
  @RealObject private lateinit var builder: VpnService.Builder

  /** Throws NameNotFoundException for a package that is not installed. */
  @Implementation
  protected fun verifyApp(packageName: String) {
    RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
  }

  @Implementation
  protected fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

  /** Keeps the tunnel's config, and hands out a file as its interface, which the caller may detach. */
  @Implementation
  protected fun establish(): ParcelFileDescriptor {
    // Always gives a descriptor over a temporary file, whereas Android's establish gives a TUN
    // interface, or null if the app is not prepared.
    established = ReflectionHelpers.getField(builder, "mConfig")
    val file = File.createTempFile("tun", null).apply { deleteOnExit() }
    val tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    return object : ParcelFileDescriptor(tun) {
      override fun detachFd() = tun.fd
    }
  }

  companion object {
    /** The config of the last interface established. */
    @Volatile @JvmStatic var established: VpnConfig? = null
  }
}
