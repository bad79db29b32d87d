/*
 * Robolectric tests of WifiConnectionRepositoryImpl against the shadow WifiManager. Scan results
 * are filtered, quoted and classified. Connects report outcomes from broadcasts sent through the
 * application, and failed set-ups report FAILED at once. Saved networks are updated and forgotten
 * on both the platform and the store.
 */
package com.stripe.core.connectivity

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import java.net.InetAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiManager
import stubs.InMemoryAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class WifiConnectionRepositoryImplTest {
    private val office = WifiSSID("\"Office\"")
    private lateinit var context: Application
    private lateinit var wifiManager: WifiManager
    private lateinit var repository: WifiConnectionRepositoryImpl

    @Before
    fun setUp() {
        // The repository creates its own WifiConfigurationStore, so the key store stub goes in
        // first.
        InMemoryAndroidKeyStore.install()
        context = RuntimeEnvironment.getApplication()
        wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Its receiver is registered on this application, so broadcast() reaches it.
        repository = WifiConnectionRepositoryImpl(context)
    }

    private fun broadcast(intent: Intent) {
        context.sendBroadcast(intent)
        // Idling the main looper delivers the broadcast before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * first() on a StateFlow returns the current value without waiting.
     */
    private fun processing() = runBlocking { repository.isWifiConnectionProcessing().first() }

    /**
     * first() suspends until an outcome is replayed or emitted, so it must follow a finished
     * connect.
     */
    private fun outcome() = runBlocking { repository.getWifiAuthenticationResult().first() }

    private fun scanResult(ssid: String, capabilities: String) = ScanResult().apply {
        SSID = ssid
        this.capabilities = capabilities
    }

    @Test
    fun scansForNetworks() {
        // At full signal, every result reads as High.
        ShadowWifiManager.setSignalLevelInPercent(1f)
        shadowOf(wifiManager).setScanResults(
            listOf(
                scanResult("Office", "[WPA2-PSK-CCMP][ESS]"),
                scanResult("Guest", "[ESS]"),
                scanResult("Lab", "[WEP][ESS]"),
                scanResult("Corp", "[WPA2-EAP-CCMP][ESS]"),
                scanResult("", "[ESS]")
            )
        )
        repository.scanForWifiNetworks()
        // Idling delivers the scan broadcast, which refreshes the flow.
        shadowOf(Looper.getMainLooper()).idle()

        // The empty SSID is dropped, names come back quoted, and the EAP network is UNSUPPORTED.
        assertEquals(
            listOf(
                WifiScanResult(office, WifiSecurity.WPA_PSK, SignalStrength.High),
                WifiScanResult(WifiSSID("\"Guest\""), WifiSecurity.OPEN, SignalStrength.High),
                WifiScanResult(WifiSSID("\"Lab\""), WifiSecurity.WEP, SignalStrength.High),
                WifiScanResult(WifiSSID("\"Corp\""), WifiSecurity.UNSUPPORTED, SignalStrength.High)
            ),
            runBlocking { repository.getWifiScanResultsFlow().first() }
        )
    }

    // Robolectric computes the level from its signal percent, whatever the dBm.
    @Test
    fun readsSignalAsFiveLevels() {
        val helper = WifiManagerHelper()
        mapOf(1f to SignalStrength.High, 0.5f to SignalStrength.Medium, 0.25f to SignalStrength.Low)
            .forEach { (percent, strength) ->
                ShadowWifiManager.setSignalLevelInPercent(percent)
                assertEquals(strength, helper.fromSignalLevel(-60))
            }
    }

    @Test
    fun connectsAndReportsOutcome() {
        repository.connectToWifiNetwork(WifiScanResult(office, WifiSecurity.WPA_PSK, SignalStrength.High), "secret")
        // Still processing, because no broadcast has arrived yet.
        assertTrue(processing())
        // Exactly one platform network was added, with the SSID and password both quoted.
        val network = wifiManager.configuredNetworks.single()
        assertEquals(office.value, network.SSID)
        assertEquals("\"secret\"", network.preSharedKey)
        // Enabled means connect got past enableNetwork.
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(network.networkId))

        val connected = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
        )
        broadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected))
        // The connected broadcast ends processing and leaves CONNECTED for a late collector.
        assertFalse(processing())
        assertEquals(WifiAuthenticationResult.CONNECTED, outcome())

        // This connect resets the replay, so the next outcome() sees only its own result.
        repository.connectToWifiNetworkWithWPASecurity("Hidden", "secret", true)
        assertTrue(wifiManager.configuredNetworks.single { it.SSID == "\"Hidden\"" }.hiddenSSID)
        broadcast(
            Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING)
        )
        assertFalse(processing())
        assertEquals(WifiAuthenticationResult.AUTHENTICATION_FAILED, outcome())
    }

    @Test
    fun failsWhenNetworkCannotBeSetUp() {
        // UNSUPPORTED builds no configuration, so FAILED arrives without any broadcast.
        repository.connectToWifiNetwork(WifiScanResult(office, WifiSecurity.UNSUPPORTED, SignalStrength.High), "secret")
        assertEquals(WifiAuthenticationResult.FAILED, outcome())
        assertFalse(processing())

        // addNetwork now returns -1, which takes the second failure path.
        shadowOf(wifiManager).setAddNetworkFailure()
        repository.connectToWifiNetwork(WifiConfiguration().apply { SSID = office.value })
        assertEquals(WifiAuthenticationResult.FAILED, outcome())
        assertFalse(processing())
        // A failed connect leaves nothing in the store.
        assertEquals(null, repository.getWifiConfiguration(office))
    }

    @Test
    fun managesSavedNetworks() {
        repository.connectToWifiNetworkWithWPASecurity("Office", "secret", false)
        // The connect above saved the configuration under the quoted SSID, even with no outcome
        // broadcast.
        val configuration = repository.getWifiConfiguration(office)!!
        WifiConfigurationUtilities.setAdvancedInfo(
            configuration, InetAddress.getByName("192.168.1.50"), InetAddress.getByName("255.255.255.0"),
            InetAddress.getByName("192.168.1.1"), listOf(InetAddress.getByName("8.8.8.8"))
        )
        // Updates the platform network matched by SSID and saves to the store.
        repository.updateWifiConfiguration(configuration)
        assertEquals(
            WifiAdvancedConfig.STATIC,
            WifiConfigurationUtilities.getConfigType(wifiManager.configuredNetworks.single())
        )
        val saved = repository.getWifiConfiguration(office)!!
        assertEquals(WifiAdvancedConfig.STATIC, WifiConfigurationUtilities.getConfigType(saved))
        assertEquals(InetAddress.getByName("192.168.1.50"), saved.staticIpConfiguration?.ipAddress?.address)

        // Forgetting clears both the platform list and the saved-configurations flow.
        repository.forgetWifiConfiguration(saved)
        assertEquals(emptyList<WifiConfiguration>(), wifiManager.configuredNetworks)
        assertEquals(emptyList<WifiConfiguration>(), runBlocking { repository.getSavedWifiConfigsFlow().first() })
    }
}
