// Stand-in for the backup manager (not part of the agent); see the class comment below.
package io.arenadata.adbm.stub.manager;

import ADBM.AdbmAgentServiceGrpc;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.MethodDescriptor;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.ClientCalls;

/**
 * Stand-in for the backup manager: call mode, sends one AdbmAgentService RPC with a JSON body and prints the reply.
 */
final class AgentCall {

    private AgentCall() {
    }

    static int run(String[] args) {
        try {
            return call(args);
        } catch (IllegalArgumentException | InvalidProtocolBufferException e) {
            System.err.println("call: " + e.getMessage());
            return 2;
        }
    }

    @SuppressWarnings("unchecked")
    private static int call(String[] args) throws InvalidProtocolBufferException {
        if (args.length < 2) {
            System.err.println("usage: call <rpcName> '<json body>' [agentHost:port] [replyTo host:port]");
            return 2;
        }
        String target = args.length > 2 ? args[2] : "localhost:9090";
        String replyTo = args.length > 3 ? args[3] : "localhost:9091";
        MethodDescriptor<Message, Message> method = (MethodDescriptor<Message, Message>) AdbmAgentServiceGrpc
                .getServiceDescriptor().getMethods().stream()
                .filter(m -> m.getBareMethodName().equals(args[0]))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown AdbmAgentService RPC: " + args[0]));
        Message prototype = ((MethodDescriptor.PrototypeMarshaller<Message>) method.getRequestMarshaller())
                .getMessagePrototype();
        Message.Builder builder = prototype.newBuilderForType();
        JsonFormat.parser().merge(args[1], builder);
        FieldDescriptor headers = builder.getDescriptorForType().findFieldByName("headers");
        if (headers != null) {
            Message.Builder headersBuilder = builder.getFieldBuilder(headers);
            headersBuilder.getDescriptorForType().getFields().stream()
                    .filter(f -> f.getJsonName().equals("replyTo") && ((String) headersBuilder.getField(f)).isEmpty())
                    .findFirst()
                    .ifPresent(f -> headersBuilder.setField(f, replyTo));
        }
        ManagedChannel channel = ManagedChannelBuilder.forTarget(target).usePlaintext().build();
        try {
            Message reply = ClientCalls.blockingUnaryCall(channel, method, CallOptions.DEFAULT, builder.build());
            System.out.println(JsonFormat.printer().omittingInsignificantWhitespace().print(reply));
            return 0;
        } catch (StatusRuntimeException e) {
            System.err.println("call " + args[0] + " to " + target + " failed: " + e.getStatus().getCode() + ": "
                    + e.getStatus().getDescription() + (e.getCause() != null ? " (" + e.getCause().getMessage() + ")" : ""));
            return 1;
        } finally {
            channel.shutdownNow();
        }
    }
}
