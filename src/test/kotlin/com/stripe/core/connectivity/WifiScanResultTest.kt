/*
 * Checks that a WifiScanResult reads back equal after being written to a Parcel.
 */
package com.stripe.core.connectivity

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WifiScanResultTest {
    @Test
    fun survivesParcelRoundTrip() {
        val result = WifiScanResult(WifiSSID("\"Office\""), WifiSecurity.WEP, SignalStrength.Medium)
        val parcel = Parcel.obtain()
        result.writeToParcel(parcel, 0)
        // Rewinds the parcel so the read starts at the first written byte.
        parcel.setDataPosition(0)
        assertEquals(result, WifiScanResult.CREATOR.createFromParcel(parcel))
    }
}
