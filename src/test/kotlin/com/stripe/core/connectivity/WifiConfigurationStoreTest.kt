/*
 * Robolectric tests of WifiConfigurationStore. Two networks are saved: one hidden, with a
 * pre-shared key and static settings, and one left on DHCP. They are read back whole, by address
 * field and through the live flow. Further tests check that the stored preferences hold none of
 * the saved text, that a bad mask leaves DHCP, and that toProto fills observability messages from
 * the store.
 */
package com.stripe.core.connectivity

import android.content.Context
import android.net.IpConfiguration.IpAssignment
import android.net.LinkAddress
import android.net.wifi.WifiConfiguration
import com.stripe.proto.model.observability.schema.connectivity.NetworkProperties
import com.stripe.proto.model.observability.schema.connectivity.WifiConnected
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.InMemoryAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class WifiConfigurationStoreTest {
    private val office = WifiSSID("\"Office\"")
    private val guest = WifiSSID("\"Guest\"")
    private lateinit var store: WifiConfigurationStore

    @Before
    fun setUp() {
        // Installed before the store is created, so each test's store starts with this key store
        // in place.
        InMemoryAndroidKeyStore.install()
        store = WifiConfigurationStore(RuntimeEnvironment.getApplication())
    }

    /**
     * Only IP literals are passed, so getByName parses them without a lookup.
     */
    private fun address(host: String) = InetAddress.getByName(host)

    private fun saveNetworks() {
        store.saveWifiConfiguration(WifiConfiguration().apply {
            SSID = office.value
            preSharedKey = "\"secret\""
            hiddenSSID = true
            // Fails here if the mask is refused, rather than in the later asserts on the static
            // fields.
            assertTrue(
                WifiConfigurationUtilities.setAdvancedInfo(
                    this, address("192.168.1.50"), address("255.255.255.0"), address("192.168.1.1"),
                    listOf(address("8.8.8.8"), address("1.1.1.1"))
                )
            )
        })
        store.saveWifiConfiguration(WifiConfiguration().apply { SSID = guest.value })
    }

    @Test
    fun savesListsAndForgetsNetworks() {
        // Taken before saving; its value follows each save, forget and clear below.
        val networks = store.configuredNetworksFlow
        saveNetworks()

        val static = store.getWifiConfiguration(office)!!
        assertEquals("\"secret\"", static.preSharedKey)
        assertTrue(static.hiddenSSID)
        assertEquals(IpAssignment.STATIC, static.ipAssignment)
        val settings = static.staticIpConfiguration!!
        assertEquals(LinkAddress(address("192.168.1.50"), 24), settings.ipAddress)
        assertEquals(address("192.168.1.1"), settings.gateway)
        assertEquals(listOf(address("8.8.8.8"), address("1.1.1.1")), settings.dnsServers)
        val dhcp = store.getWifiConfiguration(guest)!!
        assertEquals(guest.value, dhcp.SSID)
        // Fields the test never set come back as defaults: not hidden, and DHCP.
        assertFalse(dhcp.hiddenSSID)
        assertEquals(IpAssignment.DHCP, dhcp.ipAssignment)

        // Compared as a set, since list order is not checked.
        assertEquals(setOf(office.value, guest.value), networks.value.map { it.SSID }.toSet())
        store.forgetWifiConfiguration(static)
        assertEquals(listOf(guest.value), networks.value.map { it.SSID })
        store.removeAllEntries()
        assertEquals(emptyList<WifiConfiguration>(), networks.value)
    }

    @Test
    fun keepsNeitherSsidNorJsonInClear() {
        saveNetworks()
        // Reads the store's preferences file directly to see what is written.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("wifi_config_store", Context.MODE_PRIVATE)
        val stored = prefs.all.entries.joinToString { "${it.key}=${it.value}" }
        // Requires at least two entries, so the check below can't pass on an empty file.
        assertTrue(prefs.all.size >= 2)
        // No SSID, password, address or JSON field name appears in any key or value.
        listOf("Office", "secret", "192.168", "pre_shared_key").forEach { assertFalse(it in stored) }
    }

    @Test
    fun readsAddressSettingsBySsid() {
        saveNetworks()
        assertEquals(address("192.168.1.50"), store.getIPAddress(office))
        assertEquals(address("255.255.255.0"), store.getSubnetMask(office))
        assertEquals(address("192.168.1.1"), store.getGateway(office))
        assertEquals(listOf(address("8.8.8.8"), address("1.1.1.1")), store.getDnsServers(office))
        // A DHCP network and a never-saved SSID both give null addresses and an empty DNS list.
        for (ssid in listOf(guest, WifiSSID("\"Never saved\""))) {
            assertNull(store.getIPAddress(ssid))
            assertNull(store.getSubnetMask(ssid))
            assertNull(store.getGateway(ssid))
            assertEquals(emptyList<InetAddress>(), store.getDnsServers(ssid))
        }
    }

    @Test
    fun refusesMaskThatIsNoSubnetMask() {
        val configuration = WifiConfiguration().apply { SSID = office.value }
        assertFalse(
            WifiConfigurationUtilities.setAdvancedInfo(
                configuration, address("192.168.1.50"), address("255.0.255.0"), address("192.168.1.1"),
                listOf(address("8.8.8.8"))
            )
        )
        // Saved after the refused setAdvancedInfo, and it reads back as DHCP.
        store.saveWifiConfiguration(configuration)
        assertEquals(IpAssignment.DHCP, store.getWifiConfiguration(office)!!.ipAssignment)
    }

    @Test
    fun mapsConnectivityToObservabilityProtos() {
        // A null mask or gateway is sent as an empty string.
        assertEquals(
            NetworkProperties("10.0.0.2", listOf("8.8.8.8"), "", ""),
            NetworkLinkProperties("10.0.0.2", listOf(address("8.8.8.8")), null, null).toProto()
        )
        saveNetworks()
        // Level, level count and frequency pass through unchanged. The addresses come from the
        // store by SSID, and the DNS servers are joined with commas.
        assertEquals(
            WifiConnected(
                office.value, 3, 5, 2412, "WPA_PSK",
                "192.168.1.50", "255.255.255.0", "192.168.1.1", "8.8.8.8,1.1.1.1"
            ),
            WifiConnection.Connected(office, 3, 5, 2412, WifiSecurity.WPA_PSK).toProto(store).wifi_connected
        )
        // UNSUPPORTED security is sent as an empty string.
        assertEquals(
            "",
            WifiConnection.Connected(guest, 1, 5, 5180, WifiSecurity.UNSUPPORTED).toProto(store).wifi_connected!!.security
        )
        // An address that resolves to a name (127.0.0.1 is "localhost") is still sent as the address.
        store.saveWifiConfiguration(WifiConfiguration().apply {
            SSID = guest.value
            WifiConfigurationUtilities.setAdvancedInfo(
                this, address("127.0.0.1"), address("255.0.0.0"), address("127.0.0.1"), emptyList()
            )
        })
        assertEquals(
            "127.0.0.1",
            WifiConnection.Connected(guest, 1, 5, 5180, WifiSecurity.OPEN).toProto(store).wifi_connected!!.gateway
        )
        assertNotNull(WifiConnection.Disconnected.toProto(store).wifi_disconnected)
        // Unknown has no proto form and throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { WifiConnection.Unknown.toProto(store) }
    }
}
