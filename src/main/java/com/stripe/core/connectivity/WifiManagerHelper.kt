/*
 * Turns a raw signal reading into one of five Android signal levels and groups them: 0–1 Low, 2
 * Medium, 3–4 High.
 */
package com.stripe.core.connectivity

import android.net.wifi.WifiManager

class WifiManagerHelper {
    fun fromSignalLevel(signalLevel: Int) =
        when (WifiManager.calculateSignalLevel(signalLevel, 5)) {
            0, 1 -> SignalStrength.Low
            2 -> SignalStrength.Medium
            3, 4 -> SignalStrength.High
            else -> SignalStrength.Low
        }
}
