package com.stripe.core.connectivity

/**
 * The outcome of a connect: connected, authentication failed (wrong password), or failed (the
 * platform refused the network).
 */
enum class WifiAuthenticationResult {
    CONNECTED,
    AUTHENTICATION_FAILED,
    FAILED
}
