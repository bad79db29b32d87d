/*
 * Tracks Wi-Fi scan results and connect attempts as flows, fed by a broadcast receiver registered
 * on construction. A connect adds and enables a WifiConfiguration through WifiManager and marks
 * processing. The outcome then comes from a network or supplicant broadcast, or at once as FAILED
 * when the network can't be added or enabled. Saved networks are kept both on the platform and in
 * WifiConfigurationStore, matched by quoted SSID.
 */
package com.stripe.core.connectivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import com.stripe.core.dagger.ForApplication
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * WifiConnectionRepository over the platform WifiManager. Scan results and connect outcomes arrive
 * with the platform's broadcasts; saved networks are also kept in the WifiConfigurationStore.
 */
class WifiConnectionRepositoryImpl(
    context: Context,
    private val wifiManager: WifiManager,
    private val wifiConfigurationStore: WifiConfigurationStore,
    private val wifiManagerHelper: WifiManagerHelper
) : WifiConnectionRepository {
    /**
     * Builds the WifiManager, store and helper from the given context, which is also where the
     * receiver is registered.
     */
    constructor(@ForApplication context: Context) : this(
        context,
        context.getSystemService(Context.WIFI_SERVICE) as WifiManager,
        WifiConfigurationStore(context),
        WifiManagerHelper()
    )

    /**
     * Empty until the first scan broadcast or refreshWifiScanResults call.
     */
    private val wifiScanResults = MutableStateFlow<List<WifiScanResult>>(emptyList())
    /**
     * True from the start of connect until an outcome arrives; finishConnecting ignores outcomes
     * while it is false.
     */
    private val wifiConnectionProcessing = MutableStateFlow(false)

    // Replays the last outcome to a late collector; cleared when the next connect starts.
    private val wifiAuthenticationResult = MutableSharedFlow<WifiAuthenticationResult>(replay = 1)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> refreshWifiScanResults()
                WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                    // Only a connected state ends a connect; a missing extra or any other state is
                    // ignored.
                    if (networkInfo?.isConnected == true) finishConnecting(WifiAuthenticationResult.CONNECTED)
                }
                WifiManager.SUPPLICANT_STATE_CHANGED_ACTION -> {
                    // A change with no error extra reads as -1. Only an authentication error ends
                    // the connect; other errors leave it processing.
                    if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING) {
                        finishConnecting(WifiAuthenticationResult.AUTHENTICATION_FAILED)
                    }
                }
            }
        }
    }

    /**
     * Placed after receiver, since property initializers and init blocks run in the order written.
     */
    init {
        val filter = IntentFilter().apply {
            addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
        }
        context.registerReceiver(receiver, filter)
    }

    override fun getWifiScanResultsFlow(): Flow<List<WifiScanResult>> = wifiScanResults.asStateFlow()

    override fun getWifiAuthenticationResult(): Flow<WifiAuthenticationResult> = wifiAuthenticationResult.asSharedFlow()

    override fun getSavedWifiConfigsFlow(): Flow<List<WifiConfiguration>> = wifiConfigurationStore.configuredNetworksFlow

    override fun isWifiConnectionProcessing(): Flow<Boolean> = wifiConnectionProcessing.asStateFlow()

    override fun scanForWifiNetworks() {
        // Only asks for a scan; the results reach the flow through the SCAN_RESULTS_AVAILABLE
        // broadcast.
        wifiManager.startScan()
    }

    override fun refreshWifiScanResults() {
        // Each refresh replaces the whole list.
        wifiScanResults.value = transformScanResults(wifiManager.scanResults)
    }

    override fun connectToWifiNetwork(wifiScanResult: WifiScanResult, password: String) {
        // The scan result's SSID is already quoted, so it is used as is, and the network is not
        // marked hidden.
        connect(newConfiguration(wifiScanResult.ssid, wifiScanResult.security, password, false))
    }

    override fun connectToWifiNetworkWithWPASecurity(ssid: String, password: String, isHiddenNetwork: Boolean) {
        // The raw name is wrapped in double quotes here, the form that the store and platform
        // lookups match on.
        connect(newConfiguration(WifiSSID(quoted(ssid)), WifiSecurity.WPA_PSK, password, isHiddenNetwork))
    }

    override fun connectToWifiNetwork(wifiConfiguration: WifiConfiguration) {
        connect(wifiConfiguration)
    }

    override fun updateWifiConfiguration(wifiConfiguration: WifiConfiguration) {
        // The platform's networkId is copied in only when it has a network with this SSID; the
        // store is saved either way.
        platformNetworkId(wifiConfiguration)?.let {
            wifiConfiguration.networkId = it
            wifiManager.updateNetwork(wifiConfiguration)
        }
        wifiConfigurationStore.saveWifiConfiguration(wifiConfiguration)
    }

    override fun transformScanResults(scanResults: List<ScanResult>): List<WifiScanResult> =
        scanResults.filter { !it.SSID.isNullOrEmpty() }.map {
            WifiScanResult(
                WifiSSID(quoted(it.SSID)),
                securityOf(it.capabilities.orEmpty()),
                wifiManagerHelper.fromSignalLevel(it.level)
            )
        }

    override fun forgetWifiConfiguration(configuration: WifiConfiguration) {
        // Removes the platform network only when one matches by SSID; the store entry is forgotten
        // either way.
        platformNetworkId(configuration)?.let { wifiManager.removeNetwork(it) }
        wifiConfigurationStore.forgetWifiConfiguration(configuration)
    }

    override fun getWifiConfiguration(wifiSSID: WifiSSID): WifiConfiguration? =
        wifiConfigurationStore.getWifiConfiguration(wifiSSID)

    /**
     * A null configuration, for a security that can't be set up, fails at once.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun connect(wifiConfiguration: WifiConfiguration?) {
        // Resetting first keeps a previous outcome from answering this attempt. Processing must be
        // true before any finishConnecting below, because finishConnecting drops outcomes while it
        // is false.
        wifiAuthenticationResult.resetReplayCache()
        wifiConnectionProcessing.value = true
        // -1 is addNetwork's failure value; a null configuration is given the same value.
        val networkId = if (wifiConfiguration == null) -1 else wifiManager.addNetwork(wifiConfiguration)
        // Short-circuits, so enableNetwork runs only for an added network; true asks the platform
        // to connect to it.
        if (wifiConfiguration == null || networkId == -1 || !wifiManager.enableNetwork(networkId, true)) {
            finishConnecting(WifiAuthenticationResult.FAILED)
            return
        }
        // Reached only when the network was added and enabled, so a failed attempt saves nothing
        // in the store.
        wifiConfigurationStore.saveWifiConfiguration(wifiConfiguration)
    }

    // Only a connect in progress takes an outcome; other network changes are not outcomes.
    private fun finishConnecting(result: WifiAuthenticationResult) {
        // A second CONNECTED broadcast after the first is dropped here, because processing is
        // already false.
        if (!wifiConnectionProcessing.value) return
        // Emitted before processing goes false, so a collector that sees processing end finds the
        // outcome already replayed.
        wifiAuthenticationResult.tryEmit(result)
        wifiConnectionProcessing.value = false
    }

    private fun newConfiguration(
        ssid: WifiSSID,
        security: WifiSecurity,
        password: String,
        isHiddenNetwork: Boolean
    ): WifiConfiguration? = WifiConfiguration().apply {
        SSID = ssid.value
        hiddenSSID = isHiddenNetwork
        when (security) {
            WifiSecurity.OPEN -> allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            WifiSecurity.WEP -> {
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                // The WEP key goes in slot 0, quoted, and slot 0 is the one used to transmit.
                wepKeys[0] = quoted(password)
                wepTxKeyIndex = 0
            }
            WifiSecurity.WPA_PSK -> {
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                preSharedKey = quoted(password)
            }
            // Since apply is inline, this return leaves newConfiguration itself, so connect gets
            // null and fails at once.
            WifiSecurity.UNSUPPORTED -> return null
        }
    }

    /**
     * Compares quoted SSIDs and takes the first match; null when the platform has no such network.
     */
    private fun platformNetworkId(wifiConfiguration: WifiConfiguration): Int? =
        wifiManager.configuredNetworks.firstOrNull { it.SSID == wifiConfiguration.SSID }?.networkId

    /**
     * Order matters: [WPA2-PSK-CCMP] contains PSK and is WPA_PSK. [WPA2-EAP-CCMP] has neither PSK
     * nor WEP and is UNSUPPORTED. [ESS] is OPEN.
     */
    private fun securityOf(capabilities: String): WifiSecurity = when {
        "PSK" in capabilities -> WifiSecurity.WPA_PSK
        "WEP" in capabilities -> WifiSecurity.WEP
        "WPA" in capabilities || "RSN" in capabilities || "EAP" in capabilities -> WifiSecurity.UNSUPPORTED
        else -> WifiSecurity.OPEN
    }

    // WifiConfiguration holds SSIDs and passwords in double quotes.
    private fun quoted(value: String) = "\"$value\""
}
