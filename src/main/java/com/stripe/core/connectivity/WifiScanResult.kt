/*
 * Holds one scan result, made of an SSID, a security type and a signal strength, and lets it
 * travel through a Parcel.
 */
package com.stripe.core.connectivity

import android.os.Parcel
import android.os.Parcelable

data class WifiScanResult(
    val ssid: WifiSSID,
    val security: WifiSecurity,
    val signalStrength: SignalStrength
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        ssid.writeToParcel(dest, flags)
        dest.writeString(security.name)
        dest.writeString(signalStrength.name)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WifiScanResult> = Creator()
    }

    /**
     * Reads the fields back in the order writeToParcel writes them; both enums travel by name, so
     * writer and reader must share the same constants, and a null name throws.
     */
    class Creator : Parcelable.Creator<WifiScanResult> {
        override fun createFromParcel(parcel: Parcel) =
            WifiScanResult(
                WifiSSID.CREATOR.createFromParcel(parcel),
                WifiSecurity.valueOf(parcel.readString()!!),
                SignalStrength.valueOf(parcel.readString()!!)
            )

        override fun newArray(size: Int) = arrayOfNulls<WifiScanResult>(size)
    }
}
