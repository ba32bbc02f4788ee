package io.arenadata.adbm.agent.configuration;

import com.google.protobuf.Message;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;

/**
 * Local event-bus codec: the message instance is handed over as is (protobuf messages are
 * immutable). The event bus is not clustered, so nothing goes over a wire.
 */
public class ProtobufMessageCodec implements MessageCodec<Message, Message> {

    public static final String NAME = "protobuf-local";

    @Override
    public void encodeToWire(Buffer buffer, Message message) {
        throw new UnsupportedOperationException("Protobuf messages are sent on the local event bus only");
    }

    @Override
    public Message decodeFromWire(int pos, Buffer buffer) {
        throw new UnsupportedOperationException("Protobuf messages are sent on the local event bus only");
    }

    @Override
    public Message transform(Message message) {
        return message;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public byte systemCodecID() {
        return -1;
    }
}
