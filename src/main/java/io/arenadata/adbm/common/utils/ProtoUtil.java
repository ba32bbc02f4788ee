/*
 * Converts between protobuf messages and JSON with a parser and printer shared by every call, and
 * the printer emits compact JSON. Parsing merges into the given builder, so fields already set
 * there stay unless the JSON sets them. Unknown JSON fields fail the parse. Print failures become
 * an unchecked IllegalArgumentException that keeps the cause.
 */
package io.arenadata.adbm.common.utils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;

public final class ProtoUtil {
    private static final JsonFormat.Parser PARSER = JsonFormat.parser();
    private static final JsonFormat.Printer PRINTER = JsonFormat.printer().omittingInsignificantWhitespace();

    public static Message jsonToProtobuf(String json, Message.Builder builder) throws InvalidProtocolBufferException {
        PARSER.merge(json, builder);
        return builder.build();
    }

    public static String protobufToJson(MessageOrBuilder message) {
        try {
            return PRINTER.print(message);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("Failed to convert protobuf message to JSON: " + e.getMessage(), e);
        }
    }

    private ProtoUtil() {
    }
}
