/*
 * Wire-style protobuf message wrapping one optional ReaderResponse at tag 1, plus a companion
 * ProtoAdapter that sizes, encodes, decodes and redacts it. Unrecognized tags read during decode
 * are kept in unknownFields and written back on encode, so they survive a decode/encode round
 * trip. Builder, newBuilder and copy all carry both the field and the unknown bytes, so a rebuilt
 * message compares equal to its source.
 */
package com.stripe.proto.iot_relay.pub.api

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import okio.ByteString

class ProcessRefundResponse(
  @field:WireField(
    tag = 1,
    adapter = "com.stripe.proto.iot_relay.pub.api.ReaderResponse#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "readerResponse",
  )
  @JvmField
  val reader_response: ReaderResponse? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ProcessRefundResponse, ProcessRefundResponse.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies the unknown bytes as well as the field, so build() on an unchanged builder yields a
   * message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.reader_response = reader_response
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ProcessRefundResponse) return false
    // Unknown bytes take part in equality, so two messages with the same reader_response but
    // different preserved tags are unequal.
    if (unknownFields != other.unknownFields) return false
    if (reader_response != other.reader_response) return false
    return true
  }

  override fun hashCode(): Int {
    // super.hashCode caches the hash, with 0 meaning not yet computed; a message whose hash really
    // is 0 is recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Combines as unknownHash * 37 + fieldHash, with a null field counting as 0; e.g.
      // unknownHash 1 and fieldHash 5 give 42.
      result = result * 37 + (reader_response?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // A null field is left out, so an empty message prints as ProcessRefundResponse{}.
    if (reader_response != null) result += """reader_response=$reader_response"""
    return result.joinToString(
      prefix = "ProcessRefundResponse{",
      separator = ", ",
      postfix = "}",
    )
  }

  fun copy(
    reader_response: ReaderResponse? = this.reader_response,
    unknownFields: ByteString = this.unknownFields,
  ): ProcessRefundResponse = ProcessRefundResponse(reader_response, unknownFields)

  class Builder : Message.Builder<ProcessRefundResponse, Builder>() {
    @JvmField
    var reader_response: ReaderResponse? = null

    fun reader_response(reader_response: ReaderResponse?): Builder {
      this.reader_response = reader_response
      return this
    }

    override fun build(): ProcessRefundResponse =
        ProcessRefundResponse(reader_response = reader_response,
            unknownFields = buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ProcessRefundResponse> = object :
        ProtoAdapter<ProcessRefundResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      ProcessRefundResponse::class, 
      "type.googleapis.com/com.stripe.iot_relay.pub.api.ProcessRefundResponse", 
      Syntax.PROTO_3, 
      null, 
      "uppsala/src/main/proto/com/stripe/iot_relay/pub/api/server_driven_api_service.proto"
    ) {
      override fun encodedSize(value: ProcessRefundResponse): Int {
        var size = value.unknownFields.size
        // Size is the raw unknown bytes plus, when present, the tag, length prefix and body of
        // field 1; an absent field adds nothing.
        if (value.reader_response != null) size += ReaderResponse.ADAPTER.encodedSizeWithTag(1, value.reader_response)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ProcessRefundResponse) {
        if (value.reader_response != null) ReaderResponse.ADAPTER.encodeWithTag(writer, 1, value.reader_response)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer back to front, so writing unknown bytes first places
      // them after field 1, the same byte order the forward encoder produces.
      override fun encode(writer: ReverseProtoWriter, value: ProcessRefundResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.reader_response != null) ReaderResponse.ADAPTER.encodeWithTag(writer, 1, value.reader_response)
      }

      override fun decode(reader: ProtoReader): ProcessRefundResponse {
        var reader_response: ReaderResponse? = null
        // forEachTag consumes every tag and returns the bytes of those passed to readUnknownField;
        // if tag 1 appears twice, the later value wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> reader_response = ReaderResponse.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ProcessRefundResponse(
          reader_response = reader_response,
          unknownFields = unknownFields
        )
      }

      // Redacts the nested response through its own adapter and drops all unknown bytes.
      override fun redact(value: ProcessRefundResponse): ProcessRefundResponse = value.copy(
        reader_response = value.reader_response?.let(ReaderResponse.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
