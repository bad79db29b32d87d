package com.stripe.core.connectivity

import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import kotlinx.coroutines.flow.Flow

/**
 * Scanning, connecting and saved-configuration operations, with ongoing state exposed as flows.
 */
interface WifiConnectionRepository {
    fun getWifiScanResultsFlow(): Flow<List<WifiScanResult>>
    fun getWifiAuthenticationResult(): Flow<WifiAuthenticationResult>
    fun getSavedWifiConfigsFlow(): Flow<List<WifiConfiguration>>
    fun isWifiConnectionProcessing(): Flow<Boolean>

    fun scanForWifiNetworks()
    fun refreshWifiScanResults()

    // Connect to a wifi network using a scan result and a string password.
    fun connectToWifiNetwork(
        wifiScanResult: WifiScanResult,
        password: String
    )

    /**
     * Connects using a raw SSID and password rather than a scan result, so it also works for
     * hidden networks.
     */
    fun connectToWifiNetworkWithWPASecurity(
        ssid: String,
        password: String,
        isHiddenNetwork: Boolean
    )

    // Connect to a wifi network using a WifiConfiguration.
    fun connectToWifiNetwork(wifiConfiguration: WifiConfiguration)

    // Update the network settings of the network.
    fun updateWifiConfiguration(wifiConfiguration: WifiConfiguration)

    /**
     * Maps platform scan results into this module's WifiScanResult.
     */
    fun transformScanResults(scanResults: List<ScanResult>): List<WifiScanResult>

    fun forgetWifiConfiguration(configuration: WifiConfiguration)
    fun getWifiConfiguration(wifiSSID: WifiSSID): WifiConfiguration?
}
