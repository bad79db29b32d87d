package com.stripe.core.connectivity

/**
 * How a network gets its address: from DHCP, or from static settings.
 */
enum class WifiAdvancedConfig {
    DHCP,
    STATIC
}
