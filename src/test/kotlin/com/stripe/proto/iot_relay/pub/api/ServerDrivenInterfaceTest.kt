/*
 * Robolectric tests of ServerDrivenInterface over AidlWireClient, with RelayServiceStandIn
 * returned for bindings to the relay component. Handlers records each request it receives. The
 * tests send encoded RpcRequest envelopes through relay.forward and decode the RpcResponse it
 * returns. Commands and notifications reach the handler named in their metadata and get RPC_OK;
 * anything unreadable or unknown gets BAD_REQUEST without reaching a handler.
 */
package com.stripe.proto.iot_relay.pub.api

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.squareup.wire.Message
import com.stripe.core.aidlrpc.AidlRpcException
import com.stripe.proto.iot_relay.pub.message.CommonMetadata
import com.stripe.proto.iot_relay.pub.message.IotCommandRequest
import com.stripe.proto.iot_relay.pub.message.IotNotification
import com.stripe.proto.net.rpc.base.ApplicationEC
import com.stripe.proto.net.rpc.base.RpcEC
import com.stripe.proto.net.rpc.base.RpcRequest
import com.stripe.proto.net.rpc.base.RpcResponse
import com.stripe.wirecrpc.AidlWireClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.RelayServiceStandIn

@RunWith(RobolectricTestRunner::class)
class ServerDrivenInterfaceTest {
    /**
     * The application's part: each handler keeps its request and answers its own response type.
     */
    class Handlers(client: AidlWireClient) : ServerDrivenInterface(client) {
        /**
         * Filled in arrival order; the tests compare it as a list.
         */
        val requests = mutableListOf<Message<*, *>>()

        override suspend fun processSetupIntent(request: ProcessSetupIntentRequest) =
            ProcessSetupIntentResponse(ReaderResponse()).also { requests += request }

        override suspend fun processPaymentIntent(request: ProcessPaymentIntentRequest) =
            ProcessPaymentIntentResponse(ReaderResponse()).also { requests += request }

        override suspend fun setReaderDisplay(request: SetReaderDisplayRequest) =
            SetReaderDisplayResponse(ReaderResponse()).also { requests += request }

        override suspend fun cancelAction(request: CancelActionRequest) =
            CancelActionResponse(ReaderResponse()).also { requests += request }
    }

    private val relayComponent = ComponentName("com.stripe.updater", "com.stripe.updater.services.IotChannelService")
    private val relay = RelayServiceStandIn()
    private lateinit var handlers: Handlers

    @Before
    fun setUp() {
        val application = RuntimeEnvironment.getApplication()
        // The shadow hands relay back for a bind whose intent equals this one, both action and
        // component.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.stripe.reader.application.RPC_REQUEST").setComponent(relayComponent), relayComponent, relay
        )
        handlers = Handlers(AidlWireClient(application))
    }

    private fun startListening(): Deferred<Unit> {
        // Unconfined runs the call on this thread until bindService suspends it.
        val call = CoroutineScope(Dispatchers.Unconfined).async { handlers.bindToServiceAndStartListening() }
        // Idling delivers onServiceConnected, which resumes the call through to registration.
        shadowOf(Looper.getMainLooper()).idle()
        return call
    }

    /**
     * Decodes the relay's reply; the !! fails the test if the relay returns none.
     */
    private fun send(body: ByteArray?) =
        RpcResponse.ADAPTER.decode(relay.forward(ServerDrivenInterface.SERVICE_NAME, body)!!)

    /**
     * Wraps content as the body of an RpcRequest named by method.
     */
    private fun envelope(method: String, content: Message<*, *>) = RpcRequest(method, content.encodeByteString()).encode()

    /**
     * A command's metadata names the handler, and the payload is its encoded request.
     */
    private fun command(serviceMethod: String, payload: ByteString) =
        envelope("command", IotCommandRequest(CommonMetadata(serviceMethod), payload))

    @Test
    fun listensThroughTheRelayService() {
        // Already complete without waiting, because the idle above ran the bind to its end.
        assertTrue(startListening().isCompleted)
        assertSame(handlers, relay.listeners[ServerDrivenInterface.SERVICE_NAME])
    }

    @Test
    fun refusedBindingThrowsAndRegistersNothing() {
        // bindService now returns false, so bindToService throws and await rethrows the exception.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(relayComponent)
        val call = startListening()
        assertThrows(AidlRpcException::class.java) { runBlocking { call.await() } }
        // Nothing is registered after a refused bind.
        assertTrue(relay.listeners.isEmpty())
    }

    @Test
    fun answersCommandsAndNotifications() {
        startListening()
        // One reply serves both cases below, so the two handlers' responses encode to the same
        // bytes.
        val ok = RpcResponse(RpcEC.RPC_OK, ApplicationEC.OK, ProcessPaymentIntentResponse(ReaderResponse()).encodeByteString())

        assertEquals(ok, send(command("ProcessPaymentIntent", ProcessPaymentIntentRequest().encodeByteString())))
        val notification = IotNotification(CommonMetadata("CancelAction"), CancelActionRequest().encodeByteString())
        // A notif envelope is answered just like a command.
        assertEquals(ok, send(envelope("notif", notification)))
        assertEquals(listOf(ProcessPaymentIntentRequest(), CancelActionRequest()), handlers.requests)
    }

    @Test
    fun answersBadRequestForWhatItCannotRead() {
        startListening()
        val truncated = byteArrayOf(0x0a, 0x05)
        val badRequest = RpcResponse(RpcEC.BAD_REQUEST, ApplicationEC.INVALID_REQUEST)

        // Refund has no handler here.
        assertEquals(badRequest, send(command("Refund", ByteString.EMPTY)))
        // query is not a method it accepts, even with a valid body.
        assertEquals(badRequest, send(envelope("query", IotCommandRequest(CommonMetadata("CancelAction")))))
        // The same truncated bytes are refused both as the envelope and as a command payload.
        assertEquals(badRequest, send(truncated))
        assertEquals(badRequest, send(command("SetReaderDisplay", truncated.toByteString())))
        // A null body still gets an answer rather than a thrown exception.
        assertEquals(badRequest, send(null))
        // No rejected input reached a handler.
        assertEquals(emptyList<Message<*, *>>(), handlers.requests)
    }
}
