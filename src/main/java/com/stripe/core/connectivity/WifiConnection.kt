package com.stripe.core.connectivity

/**
 * The Wi-Fi connection state that is reported to observability.
 */
sealed class WifiConnection {
    object Disconnected : WifiConnection()

    data class Connected(
        val ssid: WifiSSID,
        val signalLevel: Int,
        val numSignalLevels: Int,
        val frequency: Int,
        val wifiSecurity: WifiSecurity
    ) : WifiConnection()

    object Unknown : WifiConnection()
}
