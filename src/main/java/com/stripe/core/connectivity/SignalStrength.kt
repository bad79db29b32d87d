/*
 * Three signal bands for scan results, declared weakest to strongest.
 */
package com.stripe.core.connectivity

enum class SignalStrength {
    Low,
    Medium,
    High
}
