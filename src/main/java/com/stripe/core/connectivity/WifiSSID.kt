package com.stripe.core.connectivity

import android.os.Parcel
import android.os.Parcelable

/**
 * An SSID in the form that WifiConfiguration.SSID holds, so that it also serves as the
 * WifiConfigurationStore key.
 */
data class WifiSSID(val value: String) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(value)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WifiSSID> = Creator()
    }

    class Creator : Parcelable.Creator<WifiSSID> {
        override fun createFromParcel(parcel: Parcel) = WifiSSID(parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<WifiSSID>(size)
    }
}
