/*
 * Serves server-driven reader requests that arrive as byte arrays through an AIDL update-listener
 * callback. onUpdate decodes an RpcRequest, unwraps its notification or command envelope, reads
 * the service method name and hands the inner payload to one of four private handlers. Each
 * handler decodes the typed request and calls a subclass-supplied suspend method inside
 * runBlocking, blocking the callback thread until it returns, then wraps the encoded result in an
 * RpcResponse. bindToServiceAndStartListening must run before any callbacks arrive. Decode errors
 * and unknown methods are answered with a BAD_REQUEST response instead of an exception.
 */
package com.stripe.proto.iot_relay.pub.api

import com.stripe.core.aidlrpc.AidlRpcException
import com.stripe.core.aidlrpc.AidlRpcUpdateListener
import com.stripe.proto.iot_relay.pub.message.IotCommandRequest
import com.stripe.proto.iot_relay.pub.message.IotNotification
import com.stripe.proto.net.rpc.base.ApplicationEC
import com.stripe.proto.net.rpc.base.RpcEC
import com.stripe.proto.net.rpc.base.RpcRequest
import com.stripe.proto.net.rpc.base.RpcResponse
import com.stripe.wirecrpc.AidlWireClient
import kotlinx.coroutines.runBlocking
import okio.ByteString
import java.io.IOException

abstract class ServerDrivenInterface(val client: AidlWireClient) : AidlRpcUpdateListener.Stub() {

    companion object {
        /**
         * Key under which this listener is registered with the client in
         * bindToServiceAndStartListening.
         */
        const val SERVICE_NAME = "ServerDrivenService"
    }

    /**
     * An IOException from decoding the payload becomes BAD_REQUEST/INVALID_REQUEST; other
     * exceptions from processSetupIntent are not caught here and reach onUpdate's own catches.
     */
    private fun handleProcessSetupIntent(serializedPayload: ByteString): RpcResponse {
        return try {
            val request = ProcessSetupIntentRequest.ADAPTER.decode(serializedPayload)
            val response = runBlocking {
                processSetupIntent(request)
            }
            RpcResponse(rpc_ec = RpcEC.RPC_OK, app_ec = ApplicationEC.OK, response_body = response.encodeByteString())
        } catch (e: IOException) {
            RpcResponse(rpc_ec = RpcEC.BAD_REQUEST, app_ec = ApplicationEC.INVALID_REQUEST)
        }
    }

    /**
     * Follows the same decode, block-and-wrap steps as the setup-intent handler, with the
     * payment-intent types.
     */
    private fun handleProcessPaymentIntent(serializedPayload: ByteString): RpcResponse {
        return try {
            val request = ProcessPaymentIntentRequest.ADAPTER.decode(serializedPayload)
            val response = runBlocking {
                processPaymentIntent(request)
            }
            RpcResponse(rpc_ec = RpcEC.RPC_OK, app_ec = ApplicationEC.OK, response_body = response.encodeByteString())
        } catch (e: IOException) {
            RpcResponse(rpc_ec = RpcEC.BAD_REQUEST, app_ec = ApplicationEC.INVALID_REQUEST)
        }
    }

    /**
     * Display updates follow the same decode, block-and-wrap steps; the subclass result becomes
     * response_body.
     */
    private fun handleSetReaderDisplay(serializedPayload: ByteString): RpcResponse {
        return try {
            val request = SetReaderDisplayRequest.ADAPTER.decode(serializedPayload)
            val response = runBlocking {
                setReaderDisplay(request)
            }
            RpcResponse(rpc_ec = RpcEC.RPC_OK, app_ec = ApplicationEC.OK, response_body = response.encodeByteString())
        } catch (e: IOException) {
            RpcResponse(rpc_ec = RpcEC.BAD_REQUEST, app_ec = ApplicationEC.INVALID_REQUEST)
        }
    }

    /**
     * Cancellation follows the same steps; cancelAction runs to completion on the callback thread
     * before a response is returned.
     */
    private fun handleCancelAction(serializedPayload: ByteString): RpcResponse {
        return try {
            val request = CancelActionRequest.ADAPTER.decode(serializedPayload)
            val response = runBlocking {
                cancelAction(request)
            }
            RpcResponse(rpc_ec = RpcEC.RPC_OK, app_ec = ApplicationEC.OK, response_body = response.encodeByteString())
        } catch (e: IOException) {
            RpcResponse(rpc_ec = RpcEC.BAD_REQUEST, app_ec = ApplicationEC.INVALID_REQUEST)
        }
    }

    /**
     * Subclasses implement these four; they are only invoked inside runBlocking, so any suspension
     * holds the incoming callback thread.
     */
    abstract suspend fun processSetupIntent(request: ProcessSetupIntentRequest): ProcessSetupIntentResponse

    abstract suspend fun processPaymentIntent(request: ProcessPaymentIntentRequest): ProcessPaymentIntentResponse

    abstract suspend fun setReaderDisplay(request: SetReaderDisplayRequest): SetReaderDisplayResponse

    abstract suspend fun cancelAction(request: CancelActionRequest): CancelActionResponse

    /**
     * The listener is registered only after bindToService returns; if binding throws,
     * setUpdateListener is never reached.
     */
    @Throws(AidlRpcException::class)
    suspend fun bindToServiceAndStartListening() {
        client.bindToService(
            "com.stripe.reader.application.RPC_REQUEST",
            "com.stripe.updater",
            "com.stripe.updater.services.IotChannelService",
        )

        client.setUpdateListener(SERVICE_NAME, this)
    }

    /**
     * Returns an encoded RpcResponse for every outcome that ends in IOException or
     * IllegalArgumentException, including a null body, which requireNotNull turns into
     * IllegalArgumentException.
     */
    override fun onUpdate(body: ByteArray?): ByteArray {
        return try {
            val rpcRequest = RpcRequest.ADAPTER.decode(requireNotNull(body))

            val methodName: String?
            val serializedPayload: ByteString
            // Notification and command envelopes are decoded with different adapters, but both
            // supply the method name from common_metadata and the payload bytes.
            if (rpcRequest.method == "notif") {
                val iotNotification = IotNotification.ADAPTER.decode(rpcRequest.content)
                methodName = iotNotification.common_metadata?.service_method
                serializedPayload = iotNotification.payload
            } else if (rpcRequest.method == "command") {
                val iotCommandRequest = IotCommandRequest.ADAPTER.decode(rpcRequest.content)
                methodName = iotCommandRequest.common_metadata?.service_method
                serializedPayload = iotCommandRequest.payload
            } else {
                // Any other request method leaves methodName null, which the dispatch below
                // answers with BAD_REQUEST.
                serializedPayload = ByteString.EMPTY
                methodName = null
            }

            // A missing common_metadata also yields a null name; names must match exactly, so e.g.
            // "cancelAction" falls to the else branch.
            val rpcResponse = when (methodName) {
                "ProcessSetupIntent" -> { handleProcessSetupIntent(serializedPayload) }
                "ProcessPaymentIntent" -> { handleProcessPaymentIntent(serializedPayload) }
                "SetReaderDisplay" -> { handleSetReaderDisplay(serializedPayload) }
                "CancelAction" -> { handleCancelAction(serializedPayload) }

                else -> { RpcResponse(rpc_ec = RpcEC.BAD_REQUEST, app_ec = ApplicationEC.INVALID_REQUEST) }
            }

            // Encoding the response here means a handler's BAD_REQUEST reply is sent back as
            // normal bytes, not as an exception.
            rpcResponse.encode()
        } catch (e: IOException) {
            RpcResponse(rpc_ec = RpcEC.BAD_REQUEST, app_ec = ApplicationEC.INVALID_REQUEST).encode()
        } catch (e: IllegalArgumentException) {
            RpcResponse(rpc_ec = RpcEC.BAD_REQUEST, app_ec = ApplicationEC.INVALID_REQUEST).encode()
        }
    }
}
