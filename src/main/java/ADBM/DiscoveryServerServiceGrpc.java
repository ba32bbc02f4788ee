/*
 * Provides the gRPC client and server plumbing for a discovery service with one unary call,
 * getServers, which takes a ServerRequest and returns Servers. The method descriptor and the
 * service descriptor are each built lazily, once, using double-checked locking on volatile fields,
 * and everything else is built from them. Clients wrap a Channel in an async, blocking or future
 * stub, and each stub opens calls using the shared method descriptor. On the server, an
 * implementation of AsyncService is bound through bindService, which routes incoming calls to
 * MethodHandlers by a numeric method id. The descriptor suppliers link both descriptors back to
 * the protobuf schema held by DiscoveryServerServiceOuterClass.
 */
package ADBM;

@io.grpc.stub.annotations.GrpcGenerated
public final class DiscoveryServerServiceGrpc {

  private DiscoveryServerServiceGrpc() {}

  /**
   * Fully qualified service name. Together with the method name it forms the wire path, for
   * example "ADBM.DiscoveryServerService/getServers" for the one method here.
   */
  public static final String SERVICE_NAME = "ADBM.DiscoveryServerService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<ADBM.discovery.AdbmDiscoveryModel.ServerRequest,
      ADBM.discovery.AdbmDiscoveryModel.Servers> getGetServersMethod;

  /**
   * Uses double-checked locking on the volatile field so that concurrent first callers end up
   * sharing one descriptor. Once built, every later call returns that same instance without taking
   * the lock.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getServers",
      requestType = ADBM.discovery.AdbmDiscoveryModel.ServerRequest.class,
      responseType = ADBM.discovery.AdbmDiscoveryModel.Servers.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ADBM.discovery.AdbmDiscoveryModel.ServerRequest,
      ADBM.discovery.AdbmDiscoveryModel.Servers> getGetServersMethod() {
    io.grpc.MethodDescriptor<ADBM.discovery.AdbmDiscoveryModel.ServerRequest, ADBM.discovery.AdbmDiscoveryModel.Servers> getGetServersMethod;
    // This first read happens without the lock. Copying the field into a local means that, after
    // initialization, the fast path reads the volatile field only once.
    if ((getGetServersMethod = DiscoveryServerServiceGrpc.getGetServersMethod) == null) {
      synchronized (DiscoveryServerServiceGrpc.class) {
        // This second read happens under the class lock. It ensures that when two threads both saw
        // null, only the first one to get the lock builds the descriptor; the other reuses it.
        if ((getGetServersMethod = DiscoveryServerServiceGrpc.getGetServersMethod) == null) {
          // The marshallers serialize and parse messages using the default instances of the
          // request and response types. The schema supplier resolves the protobuf method by name
          // only when asked, so the descriptor is not parsed here.
          DiscoveryServerServiceGrpc.getGetServersMethod = getGetServersMethod =
              io.grpc.MethodDescriptor.<ADBM.discovery.AdbmDiscoveryModel.ServerRequest, ADBM.discovery.AdbmDiscoveryModel.Servers>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "getServers"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ADBM.discovery.AdbmDiscoveryModel.ServerRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ADBM.discovery.AdbmDiscoveryModel.Servers.getDefaultInstance()))
              .setSchemaDescriptor(new DiscoveryServerServiceMethodDescriptorSupplier("getServers"))
              .build();
        }
      }
    }
    // Returns the local copy rather than rereading the volatile field.
    return getGetServersMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static DiscoveryServerServiceStub newStub(io.grpc.Channel channel) {
    // The factory lets AbstractStub create the first stub. The stub's build override then handles
    // copies made with new call options, such as a deadline.
    io.grpc.stub.AbstractStub.StubFactory<DiscoveryServerServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<DiscoveryServerServiceStub>() {
        @java.lang.Override
        public DiscoveryServerServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new DiscoveryServerServiceStub(channel, callOptions);
        }
      };
    return DiscoveryServerServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static DiscoveryServerServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Same factory pattern as newStub, but it produces stubs whose calls block the calling thread
    // until the response or an error arrives.
    io.grpc.stub.AbstractStub.StubFactory<DiscoveryServerServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<DiscoveryServerServiceBlockingStub>() {
        @java.lang.Override
        public DiscoveryServerServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new DiscoveryServerServiceBlockingStub(channel, callOptions);
        }
      };
    return DiscoveryServerServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static DiscoveryServerServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Same factory pattern again, producing stubs whose calls return a ListenableFuture right
    // away.
    io.grpc.stub.AbstractStub.StubFactory<DiscoveryServerServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<DiscoveryServerServiceFutureStub>() {
        @java.lang.Override
        public DiscoveryServerServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new DiscoveryServerServiceFutureStub(channel, callOptions);
        }
      };
    return DiscoveryServerServiceFutureStub.newStub(factory, channel);
  }

  /**
   * The server-side contract. The default method answers every call with the UNIMPLEMENTED status,
   * so an implementation only overrides the calls it supports.
   */
  public interface AsyncService {

    default void getServers(ADBM.discovery.AdbmDiscoveryModel.ServerRequest request,
        io.grpc.stub.StreamObserver<ADBM.discovery.AdbmDiscoveryModel.Servers> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetServersMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service DiscoveryServerService.
   */
  public static abstract class DiscoveryServerServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Declared final so that a subclass cannot change how the service is bound. It passes this to
     * the static bindService, which connects getServers to the subclass's override.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return DiscoveryServerServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service DiscoveryServerService.
   */
  public static final class DiscoveryServerServiceStub
      extends io.grpc.stub.AbstractAsyncStub<DiscoveryServerServiceStub> {
    private DiscoveryServerServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this when a copy with changed options is requested. It keeps the channel
     * and swaps in the new CallOptions.
     */
    @java.lang.Override
    protected DiscoveryServerServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new DiscoveryServerServiceStub(channel, callOptions);
    }

    public void getServers(ADBM.discovery.AdbmDiscoveryModel.ServerRequest request,
        io.grpc.stub.StreamObserver<ADBM.discovery.AdbmDiscoveryModel.Servers> responseObserver) {
      // Starts the call and returns immediately. The response or error is later delivered to
      // responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetServersMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service DiscoveryServerService.
   */
  public static final class DiscoveryServerServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<DiscoveryServerServiceBlockingStub> {
    private DiscoveryServerServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected DiscoveryServerServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new DiscoveryServerServiceBlockingStub(channel, callOptions);
    }

    public ADBM.discovery.AdbmDiscoveryModel.Servers getServers(ADBM.discovery.AdbmDiscoveryModel.ServerRequest request) {
      // Waits for the single response. A failed call surfaces as a StatusRuntimeException rather
      // than being delivered through an observer.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetServersMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service DiscoveryServerService.
   */
  public static final class DiscoveryServerServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<DiscoveryServerServiceFutureStub> {
    private DiscoveryServerServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected DiscoveryServerServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new DiscoveryServerServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<ADBM.discovery.AdbmDiscoveryModel.Servers> getServers(
        ADBM.discovery.AdbmDiscoveryModel.ServerRequest request) {
      // Returns a future that completes with the response or fails with the call's error status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetServersMethod(), getCallOptions()), request);
    }
  }

  /**
   * Used to route dispatch in MethodHandlers.invoke, so it must match the id that bindService
   * passes for getServers.
   */
  private static final int METHODID_GET_SERVERS = 0;

  /**
   * One handler class can serve every call shape. Here only the unary path is wired up, through
   * asyncUnaryCall in bindService.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_GET_SERVERS:
          serviceImpl.getServers((ADBM.discovery.AdbmDiscoveryModel.ServerRequest) request,
              (io.grpc.stub.StreamObserver<ADBM.discovery.AdbmDiscoveryModel.Servers>) responseObserver);
          break;
        default:
          // Only bindService constructs this class, and it passes only METHODID_GET_SERVERS, so
          // this branch is not reached.
          throw new AssertionError();
      }
    }

    /**
     * The service has no streaming methods, so every method id ends up throwing here.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Pairs the shared method descriptor with a handler that forwards to the given implementation.
   * Requests arriving at the getServers path reach service.getServers.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getGetServersMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              ADBM.discovery.AdbmDiscoveryModel.ServerRequest,
              ADBM.discovery.AdbmDiscoveryModel.Servers>(
                service, METHODID_GET_SERVERS)))
        .build();
  }

  /**
   * Connects the gRPC descriptors to the protobuf schema, so that features such as server
   * reflection can inspect the proto definitions. The service is looked up by its simple name
   * inside the outer class's file descriptor.
   */
  private static abstract class DiscoveryServerServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    DiscoveryServerServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return DiscoveryServerServiceOuterClass.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("DiscoveryServerService");
    }
  }

  private static final class DiscoveryServerServiceFileDescriptorSupplier
      extends DiscoveryServerServiceBaseDescriptorSupplier {
    DiscoveryServerServiceFileDescriptorSupplier() {}
  }

  /**
   * Holds the method name and looks it up only when asked. This keeps creating a method descriptor
   * from forcing the proto schema to be parsed.
   */
  private static final class DiscoveryServerServiceMethodDescriptorSupplier
      extends DiscoveryServerServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    DiscoveryServerServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Built lazily by getServiceDescriptor with the same double-checked locking used for the method
   * descriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (DiscoveryServerServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Lists getServers as the only method and attaches the file-level schema supplier. Any
          // new method would also have to be added here for the service definition to accept it.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new DiscoveryServerServiceFileDescriptorSupplier())
              .addMethod(getGetServersMethod())
              .build();
        }
      }
    }
    return result;
  }
}
