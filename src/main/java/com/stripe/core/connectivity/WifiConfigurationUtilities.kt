/*
 * Reads and writes the IP settings on a WifiConfiguration. A static assignment is built from an
 * address, mask, gateway and DNS servers, with SubnetMaskUtilities turning the mask into a prefix
 * length. Clearing puts the configuration back on DHCP.
 */
package com.stripe.core.connectivity

import android.net.IpConfiguration
import android.net.LinkAddress
import android.net.StaticIpConfiguration
import android.net.wifi.WifiConfiguration
import java.net.Inet4Address
import java.net.InetAddress

/**
 * The address and prefix length of a static configuration.
 */
val StaticIpConfiguration.linkAddress: LinkAddress?
    get() = ipAddress

object WifiConfigurationUtilities {
    /**
     * The empty fallback is not attached to the configuration, so writing to it leaves the
     * configuration unchanged.
     */
    fun getCurrentStaticIpConfigurationOrEmpty(wifiConfiguration: WifiConfiguration): StaticIpConfiguration =
        wifiConfiguration.staticIpConfiguration ?: StaticIpConfiguration()

    /**
     * Any assignment other than STATIC, such as DHCP or UNASSIGNED, reads as DHCP.
     */
    fun getConfigType(wifiConfiguration: WifiConfiguration): WifiAdvancedConfig =
        if (wifiConfiguration.ipAssignment == IpConfiguration.IpAssignment.STATIC) {
            WifiAdvancedConfig.STATIC
        } else {
            WifiAdvancedConfig.DHCP
        }

    /**
     * Sets a static IP assignment; returns false, leaving the configuration as it was, when the
     * mask is not a subnet mask.
     */
    fun setAdvancedInfo(
        wifiConfiguration: WifiConfiguration,
        ipAddress: InetAddress,
        subnetMask: InetAddress,
        gateway: InetAddress,
        dnsServers: List<InetAddress>
    ): Boolean {
        val prefixLength = SubnetMaskUtilities.inetAddressToPrefixLength(subnetMask) ?: return false
        wifiConfiguration.staticIpConfiguration = StaticIpConfiguration.Builder()
            .setIpAddress(LinkAddress(ipAddress, prefixLength))
            .setGateway(gateway)
            .setDnsServers(dnsServers)
            .build()
        // Set only after the static settings, so a refused mask leaves the assignment as it was.
        wifiConfiguration.ipAssignment = IpConfiguration.IpAssignment.STATIC
        return true
    }

    fun clearAdvancedInfo(wifiConfiguration: WifiConfiguration) {
        wifiConfiguration.staticIpConfiguration = null
        wifiConfiguration.ipAssignment = IpConfiguration.IpAssignment.DHCP
    }

    /**
     * Null for an IPv6 address.
     */
    fun ipv4orNull(inetAddress: InetAddress): Inet4Address? = inetAddress as? Inet4Address
}
