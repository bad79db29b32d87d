package com.stripe.core.aidlrpc;

interface AidlRpcUpdateListener {
    byte[] onUpdate(in byte[] body);
}
