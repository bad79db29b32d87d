package com.stripe.core.aidlrpc

/**
 * Thrown when the AIDL channel to the relay service can't be used: the binding was refused, or no
 * service is bound yet.
 */
class AidlRpcException(message: String) : Exception(message)
