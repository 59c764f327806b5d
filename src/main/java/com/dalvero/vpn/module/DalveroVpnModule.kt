/*
 * Exposes the WireGuard tunnel to JavaScript as the Expo module DalveroVpn, passing storage,
 * parsing and tunnel state to DalveroVpnManager. installProfile checks and saves a config, then,
 * like requestPermission, asks for VpnService consent when it is not yet held. The consent result
 * comes back through OnActivityResult, which settles the one stored pendingPrepare promise.
 * connect needs a saved profile and consent. It, disconnect, getStatus and removeProfile do their
 * work on a new thread because the manager's tunnel calls block.
 */
package com.dalvero.vpn.module

import android.app.Activity
import android.content.Context
import android.net.VpnService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.KeyPair
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.concurrent.thread

/**
 * Native WireGuard VPN bridge — yalnızca JS interface.
 */
class DalveroVpnModule : Module() {
    /**
     * Read again on each access, so a missing React context makes that one function throw
     * ERR_NO_CONTEXT rather than failing when the module is created.
     */
    private val context: Context
        get() = appContext.reactContext?.applicationContext
            ?: throw CodedException(
                "ERR_NO_CONTEXT",
                "Uygulama context'i yok",
                null,
            )

    /**
     * At most one promise waits for the consent dialog; installProfile and requestPermission both
     * set it, and OnActivityResult clears it.
     */
    private var pendingPrepare: Promise? = null

    override fun definition() = ModuleDefinition {
        Name("DalveroVpn")

        OnCreate {
            val ctx = appContext.reactContext?.applicationContext ?: return@OnCreate
            // Registered only when a context exists; the callback starts bringUp on a worker
            // thread because it blocks, and drops any error.
            GoBackend.setAlwaysOnCallback(
                object : GoBackend.AlwaysOnCallback {
                    override fun alwaysOnTriggered() {
                        thread {
                            try {
                                DalveroVpnManager.bringUp(ctx)
                            } catch (_: Exception) {
                            }
                        }
                    }
                },
            )
        }

        // Builds a fresh key pair and returns both keys as Base64 strings; nothing is saved, so
        // the caller must place the private key in the config it installs.
        AsyncFunction("generateKeyPair") {
            val pair = KeyPair()
            mapOf(
                "privateKey" to pair.privateKey.toBase64(),
                "publicKey" to pair.publicKey.toBase64(),
            )
        }

        AsyncFunction("hasProfile") {
            DalveroVpnManager.rawConfig(context) != null
        }

        AsyncFunction("installProfile") { config: String, promise: Promise ->
            try {
                // Parsed only to reject bad input; the text saved below is the caller's raw
                // string, without the self-exclusion the manager adds at bring-up.
                DalveroVpnManager.parseConfig(config)
            } catch (e: Exception) {
                promise.reject(CodedException("ERR_INVALID_CONFIG", "WireGuard config geçersiz", e))
                return@AsyncFunction
            }
            DalveroVpnManager.saveConfig(context, config)

            // prepare returns null once consent is held, so no dialog is needed; the config is
            // already saved, so a later denial still leaves hasProfile true.
            val intent = VpnService.prepare(context)
            if (intent == null) {
                promise.resolve(null)
                return@AsyncFunction
            }
            val activity = appContext.currentActivity
            if (activity == null) {
                promise.reject(CodedException("ERR_NO_ACTIVITY", "Aktif activity yok", null))
                return@AsyncFunction
            }
            // An earlier request still waiting is rejected with ERR_CANCELLED, so the next result
            // settles only the newest promise.
            pendingPrepare?.reject(CodedException("ERR_CANCELLED", "Yeni istekle iptal edildi", null))
            pendingPrepare = promise
            activity.startActivityForResult(intent, VPN_REQUEST_CODE)
        }

        // pendingPrepare is cleared before settling, so a second result with the same code finds
        // null and does nothing.
        OnActivityResult { _, payload ->
            if (payload.requestCode != VPN_REQUEST_CODE) return@OnActivityResult
            val p = pendingPrepare
            pendingPrepare = null
            if (payload.resultCode == Activity.RESULT_OK) {
                p?.resolve(null)
            } else {
                p?.reject(
                    CodedException("ERR_VPN_PERMISSION_DENIED", "Kullanıcı VPN iznini reddetti", null),
                )
            }
        }

        AsyncFunction("requestPermission") { promise: Promise ->
            val intent = VpnService.prepare(context)
            if (intent == null) {
                promise.resolve(null)
                return@AsyncFunction
            }
            val activity = appContext.currentActivity
            if (activity == null) {
                promise.reject(CodedException("ERR_NO_ACTIVITY", "Aktif activity yok", null))
                return@AsyncFunction
            }
            pendingPrepare?.reject(CodedException("ERR_CANCELLED", "Yeni istekle iptal edildi", null))
            pendingPrepare = promise
            activity.startActivityForResult(intent, VPN_REQUEST_CODE)
        }

        // Both checks reject at once, before any thread starts; the profile check comes first.
        AsyncFunction("connect") { promise: Promise ->
            if (DalveroVpnManager.rawConfig(context) == null) {
                promise.reject(
                    CodedException("ERR_NO_PROFILE", "Önce installProfile çağrılmalı", null),
                )
                return@AsyncFunction
            }
            if (VpnService.prepare(context) != null) {
                promise.reject(
                    CodedException("ERR_VPN_PERMISSION_REQUIRED", "VPN izni yok — installProfile çağrılmalı", null),
                )
                return@AsyncFunction
            }
            // bringUp returns without error when the saved config no longer parses, so this can
            // resolve with no tunnel up.
            thread {
                try {
                    DalveroVpnManager.bringUp(context)
                    promise.resolve(null)
                } catch (e: Exception) {
                    promise.reject(
                        CodedException("ERR_CONNECT_FAILED", e.message ?: "Tünel kurulamadı", e),
                    )
                }
            }
        }

        AsyncFunction("disconnect") { promise: Promise ->
            thread {
                try {
                    DalveroVpnManager.bringDown(context)
                    promise.resolve(null)
                } catch (e: Exception) {
                    promise.reject(
                        CodedException("ERR_DISCONNECT_FAILED", e.message ?: "Tünel kapatılamadı", e),
                    )
                }
            }
        }

        // currentState reports DOWN when the state can't be read; any other state besides UP and
        // DOWN maps to unknown.
        AsyncFunction("getStatus") { promise: Promise ->
            thread {
                val state = DalveroVpnManager.currentState(context)
                promise.resolve(
                    when (state) {
                        Tunnel.State.UP -> "connected"
                        Tunnel.State.DOWN -> "disconnected"
                        else -> "unknown"
                    },
                )
            }
        }

        // bringDown also clears the should-be-up flag, so this stop raises no warning; its errors
        // are ignored so the config is always cleared.
        AsyncFunction("removeProfile") { promise: Promise ->
            thread {
                try {
                    DalveroVpnManager.bringDown(context)
                } catch (_: Exception) {
                }
                DalveroVpnManager.clearConfig(context)
                promise.resolve(null)
            }
        }
    }

    private companion object {
        /**
         * Marks the consent dialog's result so OnActivityResult can tell it apart from other
         * activity results.
         */
        const val VPN_REQUEST_CODE = 24601
    }
}
