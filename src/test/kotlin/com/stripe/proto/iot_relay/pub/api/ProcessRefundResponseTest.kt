/*
 * Exercises ProcessRefundResponse's Wire adapter and builder.
 */
package com.stripe.proto.iot_relay.pub.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ProcessRefundResponseTest {
    @Test
    fun encodesCopiesAndRedacts() {
        val response = ProcessRefundResponse(ReaderResponse())
        assertEquals(response, ProcessRefundResponse.ADAPTER.decode(response.encode()))

        // Field 2, varint 1: unknown to ProcessRefundResponse.
        val withUnknownField = ProcessRefundResponse.ADAPTER.decode(response.encode() + byteArrayOf(0x10, 0x01))
        // The unknown field is kept on decode and counts in equality.
        assertNotEquals(response, withUnknownField)
        // redact drops the unknown field, giving back the plain response.
        assertEquals(response, ProcessRefundResponse.ADAPTER.redact(withUnknownField))
        // A builder copy keeps reader_response unchanged.
        assertEquals(ReaderResponse(), withUnknownField.newBuilder().build().reader_response)
    }
}
