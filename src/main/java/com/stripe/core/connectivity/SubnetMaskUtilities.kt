package com.stripe.core.connectivity

import java.net.Inet4Address
import java.net.InetAddress

object SubnetMaskUtilities {
    /**
     * Null for a prefix length outside 1..32, so a stored 0 reads back as no mask.
     */
    fun prefixLengthToInetAddress(prefixLength: Int): Inet4Address? {
        if (prefixLength !in 1..32) return null
        val mask = (-1L shl (32 - prefixLength)).toInt()
        return InetAddress.getByAddress(
            byteArrayOf((mask ushr 24).toByte(), (mask ushr 16).toByte(), (mask ushr 8).toByte(), mask.toByte())
        ) as Inet4Address
    }

    /**
     * The inverse of prefixLengthToInetAddress: null for an address that is not an IPv4 subnet
     * mask, with its set bits not all leading.
     */
    fun inetAddressToPrefixLength(subnetMask: InetAddress): Int? {
        val prefixLength = (subnetMask as? Inet4Address)?.address
            ?.fold(0) { mask, byte -> (mask shl 8) or (byte.toInt() and 0xff) }
            ?.inv()?.countLeadingZeroBits() ?: return null
        return prefixLength.takeIf { prefixLengthToInetAddress(it) == subnetMask }
    }
}
