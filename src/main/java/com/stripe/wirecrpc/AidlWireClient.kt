/*
 * Binds to another app's relay service and passes it listeners. bindToService suspends until the
 * connection callback stores the service proxy. setUpdateListener needs that proxy, so it must
 * follow a completed bind.
 */
package com.stripe.wirecrpc

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.stripe.core.aidlrpc.AidlRpcException
import com.stripe.core.aidlrpc.AidlRpcService
import com.stripe.core.aidlrpc.AidlRpcUpdateListener
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Binds to a relay service in another app and hands it the listeners that answer its updates.
 */
class AidlWireClient(private val context: Context) {
    /**
     * Set on connect and cleared on disconnect; setUpdateListener throws while it is null.
     */
    private var service: AidlRpcService? = null

    /**
     * Returns once the service is connected; throws AidlRpcException when the platform refuses the
     * binding.
     */
    @Throws(AidlRpcException::class)
    suspend fun bindToService(action: String, packageName: String, className: String) {
        suspendCancellableCoroutine { continuation ->
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    service = AidlRpcService.Stub.asInterface(binder)
                    // A reconnect calls this again after the first resume; the isActive check
                    // keeps a second resume from throwing.
                    if (continuation.isActive) continuation.resume(Unit)
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    service = null
                }
            }
            val intent = Intent(action).setClassName(packageName, className)
            // False means the platform refused, so the caller gets AidlRpcException and service
            // stays null.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                continuation.resumeWithException(AidlRpcException("Binding to $className was refused"))
            }
        }
    }

    @Throws(AidlRpcException::class)
    fun setUpdateListener(name: String, listener: AidlRpcUpdateListener) {
        // Throws before a bind completes or after a disconnect.
        val boundService = service ?: throw AidlRpcException("No service is bound")
        boundService.setUpdateListener(name, listener)
    }
}
