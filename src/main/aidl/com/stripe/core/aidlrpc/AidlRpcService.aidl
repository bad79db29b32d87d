package com.stripe.core.aidlrpc;

import com.stripe.core.aidlrpc.AidlRpcUpdateListener;

interface AidlRpcService {
    void setUpdateListener(String name, AidlRpcUpdateListener listener);
}
