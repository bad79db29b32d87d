// Stand-in, for tests only: the relay app's service (com.stripe.updater's IotChannelService), which
// can't be had here. It keeps each listener that it is given under its name, and forwards a message
// body to one of them, handing back its reply.
package stubs

import com.stripe.core.aidlrpc.AidlRpcService
import com.stripe.core.aidlrpc.AidlRpcUpdateListener

class RelayServiceStandIn : AidlRpcService.Stub() {
    val listeners = mutableMapOf<String, AidlRpcUpdateListener>()

    override fun setUpdateListener(name: String, listener: AidlRpcUpdateListener) {
        listeners[name] = listener
    }

    fun forward(name: String, body: ByteArray?): ByteArray? = listeners.getValue(name).onUpdate(body)
}
