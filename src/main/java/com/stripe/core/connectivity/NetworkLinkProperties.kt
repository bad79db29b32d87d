/*
 * Link settings: address, DNS list, mask and gateway; all but the list may be null.
 */
package com.stripe.core.connectivity

import java.net.InetAddress

data class NetworkLinkProperties(
    val ipAddress: String?,
    val dnsServers: List<InetAddress>,
    val subnetMask: InetAddress?,
    val gateway: InetAddress?
)
