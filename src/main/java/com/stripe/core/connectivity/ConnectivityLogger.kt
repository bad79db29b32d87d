package com.stripe.core.connectivity

import com.stripe.proto.model.observability.schema.connectivity.NetworkProperties
import com.stripe.proto.model.observability.schema.connectivity.WifiConnected
import com.stripe.proto.model.observability.schema.connectivity.WifiDisconnected

fun NetworkLinkProperties.toProto(): NetworkProperties {
  // Absent addresses become empty strings, so no null reaches these proto fields.
  val ipAddressStr = ipAddress ?: ""
  val dnsServerAddressesStr = dnsServers.map { it.hostAddress }
  val subnetMaskStr = subnetMask?.hostAddress ?: ""
  val gatewayStr = gateway?.hostAddress ?: ""

  return NetworkProperties(ipAddressStr, dnsServerAddressesStr, subnetMaskStr, gatewayStr)
}

fun WifiConnection.toProto(
  wifiConnectConfigurationStore: WifiConfigurationStore,
): com.stripe.proto.model.observability.schema.connectivity.WifiConnection {
  // Unknown throws IllegalStateException, so callers must drop it before mapping.
  return when (this) {
    WifiConnection.Disconnected -> {
      com.stripe.proto.model.observability.schema.connectivity.WifiConnection(
        null,
        WifiDisconnected()
      )
    }
    is WifiConnection.Connected -> {
      // UNSUPPORTED security is sent as an empty string, and DNS servers are joined with commas
      // only, so two servers give "a,b".
      com.stripe.proto.model.observability.schema.connectivity.WifiConnection(
        WifiConnected(
          ssid.value,
          signalLevel,
          numSignalLevels,
          frequency,
          if (wifiSecurity == WifiSecurity.UNSUPPORTED) "" else wifiSecurity.name,
          wifiConnectConfigurationStore.getIPAddress(ssid)?.hostAddress ?: "",
          wifiConnectConfigurationStore.getSubnetMask(ssid)?.hostAddress ?: "",
          wifiConnectConfigurationStore.getGateway(ssid)?.hostAddress ?: "",
          wifiConnectConfigurationStore.getDnsServers(ssid).joinToString(separator = ",") { it.hostAddress }
        )
      )
    }
    is WifiConnection.Unknown -> error("Should be filtered out.")
  }
}
