/*
 * Stores saved Wi-Fi networks as JSON strings in a key-value store keyed by SSID and publishes the
 * list of rebuilt configurations through a state flow. Saving turns a WifiConfiguration into JSON
 * with the pre-shared key, the hidden flag, the prefix length and, for static setups, the address,
 * gateway and DNS servers. Reading parses that JSON and builds a new WifiConfiguration, keeping
 * static settings only when every part is usable. Save, forget and clear each write to the store
 * first and then re-read every entry, so the flow shows the store after the write.
 */
package com.stripe.core.connectivity

import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiConfiguration
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.stripe.core.dagger.ForApplication
import java.net.Inet4Address
import java.net.InetAddress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class WifiConfigurationStore(
    private val dataStore: DataStore
) {
    /**
     * Uses the encrypted preferences backend; the primary constructor accepts any DataStore, so
     * the JSON handling does not depend on how strings are kept.
     */
    constructor(@ForApplication context: Context) : this(EncryptedPrefsDataStore(context))

    // JSON fields
    companion object {
        private const val CurrentSerializationVersion = 0
        private const val SHARED_PREFERENCES_NAME = "wifi_config_store"
        const val Gateway_JsonKey = "gateway"
        const val IpAddress_JsonKey = "ip_address"
        const val DnsServers_JsonKey = "dns_servers"
        const val SubNetMask_JsonKey = "subnet_mask"

        private const val SerializationVersion_JsonKey = "version"
        private const val PreSharedKey_JsonKey = "pre_shared_key"
        private const val HiddenNetwork_JsonKey = "hidden_key"

        // Returns null for a null object, a missing key or a blank value, because optString gives
        // an empty string rather than null for an absent key; callers read null as "field not
        // stored".
        private fun getStringFromJSON(jsonObject: JSONObject?, key: String): String? {
            val jsonValue = jsonObject?.optString(key)
            return if (jsonValue?.isNotBlank() == true) jsonValue else null
        }
    }

    /**
     * Keeps all entries in one EncryptedSharedPreferences file, with keys encrypted by AES256-SIV
     * and values by AES256-GCM under a master key built from the context.
     */
    class EncryptedPrefsDataStore(context: Context) : DataStore {
        private val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        private val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
            context,
            SHARED_PREFERENCES_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        override fun getString(key: String, defaultString: String?): String? {
            return sharedPreferences.getString(key, defaultString)
        }

        override fun putString(key: String, value: String?) {
            sharedPreferences.edit {
                putString(key, value)
            }
        }

        override fun removeString(key: String) {
            sharedPreferences.edit {
                remove(key)
            }
        }

        override fun getAllKeys(): Set<String> {
            return sharedPreferences.all.keys
        }

        override fun removeAllEntries() {
            sharedPreferences.edit {
                clear()
            }
        }
    }

    /**
     * Built on first access to either flow, which reads every stored entry; after that it changes
     * only through emitConfiguredNetworks.
     */
    private val _configuredNetworksFlow by lazy {
        MutableStateFlow(getConfiguredNetworks())
    }
    val configuredNetworksFlow: StateFlow<List<WifiConfiguration>> by lazy {
        _configuredNetworksFlow.asStateFlow()
    }

    /**
     * Rebuilds the whole list from the store instead of patching it, so an entry that no longer
     * parses drops out of the flow.
     */
    private fun emitConfiguredNetworks() {
        _configuredNetworksFlow.value = getConfiguredNetworks()
    }

    private fun toJSON(wifiConfiguration: WifiConfiguration): JSONObject {
        val jsonObject = JSONObject()

        val staticConfiguration = WifiConfigurationUtilities.getCurrentStaticIpConfigurationOrEmpty(wifiConfiguration)
        val linkAddress = staticConfiguration.linkAddress

        jsonObject.put(SerializationVersion_JsonKey, CurrentSerializationVersion)
        jsonObject.put(PreSharedKey_JsonKey, wifiConfiguration.preSharedKey)
        jsonObject.put(HiddenNetwork_JsonKey, wifiConfiguration.hiddenSSID)
        jsonObject.put(SubNetMask_JsonKey, linkAddress?.prefixLength ?: 0)

        when (WifiConfigurationUtilities.getConfigType(wifiConfiguration)) {
            WifiAdvancedConfig.DHCP -> {

                // Putting null into an org.json object leaves the key absent, so DHCP entries
                // carry no address fields and fromJSON clears advanced info when it reads them.
                jsonObject.put(IpAddress_JsonKey, null as String?)
                jsonObject.put(Gateway_JsonKey, null as String?)
                jsonObject.put(DnsServers_JsonKey, null as String?)
            }
            WifiAdvancedConfig.STATIC -> {
                jsonObject.put(IpAddress_JsonKey, linkAddress?.address?.hostAddress)
                jsonObject.put(Gateway_JsonKey, staticConfiguration.gateway?.hostAddress)

                // DNS servers are stored as text addresses in a JSON array, in the order the
                // static configuration lists them.
                val dnsServers = staticConfiguration.dnsServers.map { it.hostAddress }
                jsonObject.put(DnsServers_JsonKey, JSONArray(dnsServers))
            }
            else -> Unit
        }

        return jsonObject
    }

    /**
     * The SSID comes from the store key and not from the JSON. Static settings are applied only
     * when address, mask and gateway all parse, at least one DNS server survives and
     * setAdvancedInfo succeeds. Otherwise advanced info is cleared; a DHCP entry, for example, has
     * no ip_address, so ipAddress is null and the clear branch runs.
     */
    private fun fromJSON(ssid: WifiSSID, jsonObject: JSONObject): WifiConfiguration? {
        val preSharedKey = jsonObject.optString(PreSharedKey_JsonKey) ?: return null
        val hiddenKey = jsonObject.optBoolean(HiddenNetwork_JsonKey, false)
        @Suppress("UNUSED_VARIABLE")
        val version = jsonObject.optInt(SerializationVersion_JsonKey, 0)

        val ipAddress = getIPAddress(jsonObject)
        val subnetMask = getSubnetMask(jsonObject)
        val gateway = getGateway(jsonObject)
        val dnsServers = getDnsServers(jsonObject)

        return WifiConfiguration().apply {
            SSID = ssid.value
            this.preSharedKey = preSharedKey
            this.hiddenSSID = hiddenKey

            if (ipAddress == null || subnetMask == null || gateway == null || dnsServers.isEmpty() ||
                !WifiConfigurationUtilities.setAdvancedInfo(this, ipAddress, subnetMask, gateway, dnsServers)
            ) {
                WifiConfigurationUtilities.clearAdvancedInfo(this)
            }
        }
    }

    /**
     * The raw SSID string is the key, so a later read must pass a WifiSSID whose value matches it
     * exactly; saving the same SSID again overwrites the old entry.
     */
    fun saveWifiConfiguration(wifiConfiguration: WifiConfiguration) {
        dataStore.putString(wifiConfiguration.SSID, toJSON(wifiConfiguration).toString())
        emitConfiguredNetworks()
    }

    private fun getJSONObject(wifiSSID: WifiSSID): JSONObject? {
        val key = wifiSSID.value
        val data = dataStore.getString(key, null)
        if (data == null) {
            return null
        }

        // Text that is not valid JSON gives null instead of an exception, so to every getter the
        // entry looks as if it were not stored.
        return kotlin.runCatching {
            JSONObject(data)
        }.getOrNull()
    }

    fun getWifiConfiguration(wifiSSID: WifiSSID): WifiConfiguration? {
        val jsonObject = getJSONObject(wifiSSID)
        return if (jsonObject == null) {
            null
        } else {
            fromJSON(wifiSSID, jsonObject = jsonObject)
        }
    }

    fun forgetWifiConfiguration(wifiConfiguration: WifiConfiguration) {
        dataStore.removeString(wifiConfiguration.SSID)
        emitConfiguredNetworks()
    }

    /**
     * Treats every store key as an SSID; entries whose JSON cannot be read are skipped by
     * mapNotNull.
     */
    private fun getConfiguredNetworks(): List<WifiConfiguration> {
        return dataStore.getAllKeys()
            .mapNotNull { ssid ->
                getWifiConfiguration(WifiSSID(ssid))
            }
    }

    fun removeAllEntries() {
        dataStore.removeAllEntries()
        emitConfiguredNetworks()
    }

    /**
     * A blank or missing field, a string InetAddress cannot resolve, or a result ipv4orNull
     * rejects all give null.
     */
    private fun getIPAddress(jsonObject: JSONObject): Inet4Address? {
        return getStringFromJSON(jsonObject, IpAddress_JsonKey)?.let {
            kotlin.runCatching {
                WifiConfigurationUtilities.ipv4orNull(InetAddress.getByName(it))
            }.getOrNull()
        }
    }

    fun getIPAddress(wifiSSID: WifiSSID): Inet4Address? {
        return getJSONObject(wifiSSID)?.let { getIPAddress(it) }
    }

    private fun getSubnetMask(jsonObject: JSONObject?): Inet4Address? {
        // A missing key also reads as 0, so DHCP entries and entries without a link address both
        // pass prefix length 0 to SubnetMaskUtilities.
        val prefixLength = jsonObject?.optInt(SubNetMask_JsonKey) ?: 0
        return SubnetMaskUtilities.prefixLengthToInetAddress(prefixLength)
    }

    fun getSubnetMask(wifiSSID: WifiSSID): InetAddress? {
        return getJSONObject(wifiSSID)?.let { getSubnetMask(it) }
    }

    private fun getGateway(jsonObject: JSONObject): Inet4Address? {
        return getStringFromJSON(jsonObject, Gateway_JsonKey)?.let {
            kotlin.runCatching {
                WifiConfigurationUtilities.ipv4orNull(InetAddress.getByName(it))
            }.getOrNull()
        }
    }

    fun getGateway(wifiSSID: WifiSSID): InetAddress? {
        return getJSONObject(wifiSSID)?.let { getGateway(it) }
    }

    private fun getDnsServers(jsonObject: JSONObject?): List<Inet4Address> {
        val result = mutableListOf<Inet4Address>()
        // getJSONArray throws when the key is missing or is not an array, as in DHCP entries, and
        // that case gives an empty list.
        val maybeJsonArray = kotlin.runCatching {
            jsonObject?.getJSONArray(DnsServers_JsonKey)
        }.getOrNull()
        maybeJsonArray?.let { jsonArray ->
            for (i in 0..jsonArray.length()) {
                // Each element is parsed separately, so one unreadable address is dropped and the
                // others are kept.
                kotlin.runCatching {
                    WifiConfigurationUtilities.ipv4orNull(
                        InetAddress.getByName(
                            jsonArray.getString(i)
                        )
                    )
                }.getOrNull()?.let {
                    result.add(it)
                }
            }
        }
        return result
    }

    /**
     * Returns an empty list rather than null when the SSID has no readable entry, unlike the other
     * public getters.
     */
    fun getDnsServers(wifiSSID: WifiSSID): List<Inet4Address> {
        val jsonObject = getJSONObject(wifiSSID) ?: return emptyList()
        return getDnsServers(jsonObject)
    }

    interface DataStore {
        fun getString(key: String, defaultString: String?): String?

        fun putString(key: String, value: String?)

        fun removeString(key: String)

        fun getAllKeys(): Set<String>

        fun removeAllEntries()
    }
}
