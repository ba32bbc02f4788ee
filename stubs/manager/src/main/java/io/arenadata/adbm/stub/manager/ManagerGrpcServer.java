// Stand-in for the backup manager (not part of the agent); see the class comment below.
package io.arenadata.adbm.stub.manager;

import java.io.IOException;

import ADBM.AdbmManagerServiceGrpc;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.ClusterIssueRequest;
import com.google.protobuf.Empty;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the backup manager: serves AdbmManagerService and prints each received message as one JSON line.
 */
@Component
public class ManagerGrpcServer extends AdbmManagerServiceGrpc.AdbmManagerServiceImplBase implements DisposableBean {

    private static final JsonFormat.Printer PRINTER = JsonFormat.printer().omittingInsignificantWhitespace();

    private final Server server;

    public ManagerGrpcServer(@Value("${grpc.port}") int port) throws IOException {
        this.server = ServerBuilder.forPort(port).addService(this).build().start();
        System.out.println("Manager gRPC server listening on port " + port);
    }

    @Override
    public void addClusterIssue(ClusterIssueRequest request, StreamObserver<Empty> responseObserver) {
        print("CLUSTER_ISSUE ", request, responseObserver);
    }

    @Override
    public void sendResponse(AdbmGrpcResponse request, StreamObserver<Empty> responseObserver) {
        print("RESPONSE ", request, responseObserver);
    }

    private void print(String prefix, MessageOrBuilder message, StreamObserver<Empty> responseObserver) {
        try {
            System.out.println(prefix + PRINTER.print(message));
            responseObserver.onNext(Empty.getDefaultInstance());
            responseObserver.onCompleted();
        } catch (InvalidProtocolBufferException e) {
            responseObserver.onError(e);
        }
    }

    @Override
    public void destroy() {
        server.shutdownNow();
    }
}
