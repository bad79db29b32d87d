package com.stripe.core.connectivity

/**
 * The security kinds that a scan can report and a connect can set up; anything else is
 * UNSUPPORTED.
 */
enum class WifiSecurity {
    OPEN,
    WEP,
    WPA_PSK,
    UNSUPPORTED
}
