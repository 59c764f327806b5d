package com.dalvero.vpn.module

/**
 * Request code for the VpnService consent activity result.
 */
private const val VPN_PREPARE_REQUEST = 24601
