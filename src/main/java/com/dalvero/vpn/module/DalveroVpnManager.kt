package com.dalvero.vpn.module

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.IOException
import java.io.StringReader
import kotlin.concurrent.thread

/**
 * Owns the raw WireGuard tunnel for DalveRo's own protective VPN.
 *
 * One stable tunnel name ("dalvero") is used for every bring-up/tear-down.
 *
 * The WireGuard config is persisted encrypted (EncryptedSharedPreferences).
 */
object DalveroVpnManager {
  const val TUNNEL_NAME = "dalvero"
  const val PREFS_FILE = "dalvero_vpn_secure"
  const val KEY_CONFIG = "wg_quick_config"

  private const val FLAGS_FILE = "dalvero_vpn_flags"
  private const val KEY_SHOULD_BE_UP = "should_be_up"
  private const val CHANNEL_ID = "dalvero_protection"
  private const val ALERT_NOTIF_ID = 7412

  @Volatile
  private var backendInstance: Backend? = null

  @Volatile
  private var appContext: Context? = null

  @Volatile
  private var bringingUp = false

  val tunnel: Tunnel = object : Tunnel {
    override fun getName(): String = TUNNEL_NAME

    /**
     * Only an *unexpected* DOWN warrants a warning — our own deliberate
     * bringDown() flips shouldBeUp off first, and the DOWN that GoBackend
     * gives while our own bringUp() replaces a running config is ignored.
     */
    override fun onStateChange(newState: Tunnel.State) {
      // No context is stored until backend() or bringUp has run, so state changes before that are
      // ignored.
      val ctx = appContext ?: return
      if (newState == Tunnel.State.DOWN && !bringingUp && shouldBeUp(ctx)) {
        onUnexpectedDown(ctx)
      }
    }
  }

  fun backend(context: Context): Backend {
    appContext = context.applicationContext
    // Double-checked locking keeps one GoBackend per process; backendInstance is volatile so other
    // threads see it.
    return backendInstance ?: synchronized(this) {
      backendInstance ?: GoBackend(context.applicationContext).also {
        backendInstance = it
      }
    }
  }

  fun prefs(context: Context): SharedPreferences = EncryptedSharedPreferences.create(
    context.applicationContext,
    PREFS_FILE,
    MasterKey.Builder(context.applicationContext)
      .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
      .build(),
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
  )

  /**
   * Plain (non-secret) flag persisted separately from the encrypted config.
   */
  private fun flags(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(FLAGS_FILE, Context.MODE_PRIVATE)

  private fun shouldBeUp(context: Context): Boolean =
    flags(context).getBoolean(KEY_SHOULD_BE_UP, false)

  private fun setShouldBeUp(context: Context, value: Boolean) {
    flags(context).edit().putBoolean(KEY_SHOULD_BE_UP, value).apply()
  }

  fun rawConfig(context: Context): String? =
    prefs(context).getString(KEY_CONFIG, null)

  fun saveConfig(context: Context, raw: String) {
    prefs(context).edit().putString(KEY_CONFIG, raw).apply()
  }

  fun clearConfig(context: Context) {
    prefs(context).edit().remove(KEY_CONFIG).apply()
  }

  /**
   * Parses a wg-quick style config.
   */
  @Throws(BadConfigException::class, IOException::class)
  fun parseConfig(raw: String): Config =
    Config.parse(BufferedReader(StringReader(raw)))

  /**
   * Adds this app's own package as ExcludedApplications (unless the config
   * already has an ExcludedApplications or IncludedApplications line, which
   * cannot stand together), so the app's own traffic bypasses the tunnel.
   * Used for bring-up only; the stored config is left unchanged.
   */
  private fun withSelfExcluded(context: Context, raw: String): String {
    // Any case-insensitive match anywhere, including a comment line, skips the injection.
    if (raw.contains("ExcludedApplications", ignoreCase = true) ||
      raw.contains("IncludedApplications", ignoreCase = true)
    ) return raw
    // This is a literal match on the exact "[Interface]" header; if it is absent, the config is
    // returned unchanged.
    return raw.replaceFirst(
      "[Interface]",
      "[Interface]\nExcludedApplications = ${context.packageName}",
    )
  }

  fun loadConfig(context: Context): Config? {
    val raw = rawConfig(context) ?: return null
    return try {
      // A missing or unparsable config both give null, so callers cannot tell them apart.
      parseConfig(withSelfExcluded(context, raw))
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Blocking; callers that can be on the main thread must wrap this in
   * `thread { }` themselves.
   */
  @Throws(Exception::class)
  fun bringUp(context: Context) {
    // With no usable config this returns before setting the flag, so shouldBeUp keeps its previous
    // value.
    val config = loadConfig(context) ?: return
    appContext = context.applicationContext
    // The flag must be set before UP so that a later DOWN counts as unexpected.
    setShouldBeUp(context, true)
    // GoBackend compares configs by reference, so on a tunnel that is already UP it first takes it
    // DOWN; that DOWN is ours, not a drop.
    bringingUp = true
    try {
      backend(context).setState(tunnel, Tunnel.State.UP, config)
    } finally {
      bringingUp = false
    }
  }

  @Throws(Exception::class)
  fun bringDown(context: Context) {
    // The flag must be cleared before DOWN, or onStateChange would raise the warning.
    setShouldBeUp(context, false)
    backend(context).setState(tunnel, Tunnel.State.DOWN, null)
  }

  /**
   * Current tunnel state; DOWN if it cannot be read.
   */
  fun currentState(context: Context): Tunnel.State =
    try {
      // A null state fails the !! check and is reported as DOWN by the catch.
      backend(context).getState(tunnel)!!
    } catch (_: Exception) {
      Tunnel.State.DOWN
    }

  /**
   * Warns the user, and if VpnService consent is still held
   * (VpnService.prepare() == null), tries to bring the tunnel back up.
   */
  private fun onUnexpectedDown(context: Context) {
    notifyProtectionOff(context)
    // Without consent only the notification is shown, because bringing the tunnel up would need
    // the user to approve first.
    val consented = VpnService.prepare(context) == null
    if (consented) {
      thread {
        try {
          // Short delay before retrying.
          Thread.sleep(1500)
          // Checked again after the delay, so a bringDown during the sleep cancels the retry.
          if (shouldBeUp(context)) bringUp(context)
        } catch (_: Exception) {
          // Ignored; the notification has already been shown.
        }
      }
    }
  }

  private fun notifyProtectionOff(context: Context) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    // Channels exist only from API 26; re-creating an existing channel with the same ID is
    // harmless.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm.createNotificationChannel(
        NotificationChannel(
          CHANNEL_ID,
          "DalveRo Koruma Durumu",
          NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = "VPN koruması kapandığında uyarır" }
      )
    }
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    val pendingIntent = launchIntent?.let {
      // FLAG_IMMUTABLE is required when targeting API 31 and above.
      PendingIntent.getActivity(
        context,
        0,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_warning)
      .setContentTitle("DalveRo koruması kapandı")
      .setContentText("VPN bağlantısı kesildi. Yeniden bağlanmak için dokunun.")
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      // Tapping opens the app when it has a launch activity.
      .also { builder -> pendingIntent?.let(builder::setContentIntent) }
      .build()
    // A SecurityException here is ignored rather than crashing the caller.
    try {
      // A fixed ID makes repeated alerts replace one another instead of stacking.
      nm.notify(ALERT_NOTIF_ID, notification)
    } catch (_: SecurityException) {
    }
  }
}
