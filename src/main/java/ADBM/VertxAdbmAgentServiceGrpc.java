/*
 * Adapts the AdbmAgentService gRPC contract to Vert.x futures for both callers and servers. A
 * caller uses AdbmAgentServiceVertxStub, which forwards each request to a plain callback-style
 * stub on the same channel and returns a Future for the single reply. A server extends
 * AdbmAgentServiceVertxImplBase, overrides the RPCs it serves, and registers the object through
 * bindService. bindService wraps each RPC in a MethodHandlers tagged with an integer id; when a
 * call arrives, invoke switches on that id, casts the request and observer, and calls the matching
 * Future-returning method. The METHODID constants link bindService to that switch, so the two must
 * change together.
 */
package ADBM;

import ADBM.agent.ActualizeRolesResponse;
import ADBM.agent.AdbSegmentConfigurationResponse;
import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.ArchiveNotificationRequest;
import ADBM.agent.ArchiveNotificationResponse;
import ADBM.agent.AwaitDatabaseStateRequest;
import ADBM.agent.AwaitDatabaseTimelineIdRequest;
import ADBM.agent.AwaitMirrorSyncedRequest;
import ADBM.agent.AwaitSegmentReadyRequest;
import ADBM.agent.BackupConfigFilesRequest;
import ADBM.agent.CASArchiveCommand;
import ADBM.agent.CheckClusterStoppedRequest;
import ADBM.agent.CheckStanzaExistsRequest;
import ADBM.agent.CheckTimelineMatchRequest;
import ADBM.agent.CleanupBackupRequest;
import ADBM.agent.CleanupTempDataRequest;
import ADBM.agent.ClusterInfoRequest;
import ADBM.agent.ClusterInfoResponse;
import ADBM.agent.CommandRequest;
import ADBM.agent.CopyS3CertificateRequest;
import ADBM.agent.CreateBackupConfigFilesRequest;
import ADBM.agent.CreateStreamConfigFileRequest;
import ADBM.agent.DeleteLogicalBackupRequest;
import ADBM.agent.FetchDataForRestoreRequest;
import ADBM.agent.GetBackupInfoRequest;
import ADBM.agent.GetConfigFilesForBackupResponse;
import ADBM.agent.GetControlDataRequest;
import ADBM.agent.GetDatabasesResponse;
import ADBM.agent.GetPgSettingRequest;
import ADBM.agent.GetPgSettingResponse;
import ADBM.agent.GetS3CaCertResponse;
import ADBM.agent.GetS3SslCertificatesDetailsRequest;
import ADBM.agent.GetStorageInfoRequest;
import ADBM.agent.GetStorageInfoResponse;
import ADBM.agent.LogicalBackupRequest;
import ADBM.agent.LogicalRestoreRequest;
import ADBM.agent.PrepareSegmentDataDirsRequest;
import ADBM.agent.RecoverClusterRequest;
import ADBM.agent.RecoverSegmentRequest;
import ADBM.agent.ReplaceWithDraftBackupConfigFileRequest;
import ADBM.agent.RestoreConfigFilesRequest;
import ADBM.agent.RestoreTableRequest;
import ADBM.agent.SaveDDboostPluginConfigRequest;
import ADBM.agent.SaveS3PluginConfigRequest;
import ADBM.agent.SaveS3SslCertificateRequest;
import ADBM.agent.StartBackupRequest;
import ADBM.agent.StartRestoreRequest;
import ADBM.agent.TerminateRequest;
import ADBM.agent.VerifyBackupRequest;
import ADBM.agent.VerifyRestorePointRequest;
import ADBM.agent.VerifyStorageRequest;
import ADBM.common.FileRequest;
import ADBM.common.StartPostgresRequest;

import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.ServerCalls;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.impl.ContextInternal;
import io.vertx.grpc.stub.ClientCalls;

/**
 * Holder class: only newVertxStub and the two public nested classes are usable from outside, while
 * the method ids and MethodHandlers stay private.
 */
public final class VertxAdbmAgentServiceGrpc  {

  /**
   * Blocks instantiation, since the class only groups the factory, the nested types and the method
   * ids.
   */
  private VertxAdbmAgentServiceGrpc() {}

  /**
   * Builds a client stub over channel with default call options. The stub records
   * Vertx.currentContext() of the calling thread, which is null off a Vert.x thread, and passes
   * that context to every call it makes.
   */
  public static AdbmAgentServiceVertxStub newVertxStub(io.grpc.Channel channel) {
    return new AdbmAgentServiceVertxStub(channel);
  }


  /**
   * Client side: each of its 49 methods sends one request and returns a Future for the one reply.
   * Extending AbstractStub gives callers the inherited with... methods, which derive copies with
   * other call options through build.
   */
  public static final class AdbmAgentServiceVertxStub extends io.grpc.stub.AbstractStub<AdbmAgentServiceVertxStub> {

    /**
     * Vert.x context of the thread that constructed this stub; every call passes it to
     * ClientCalls.oneToOne, whatever thread the call is made from.
     */
    private final ContextInternal ctx;
    /**
     * Callback-style stub that actually sends the calls; it shares this wrapper's channel and, in
     * the options constructor, its call options. It is assigned only in the constructors.
     */
    private AdbmAgentServiceGrpc.AdbmAgentServiceStub delegateStub;

    /**
     * Used by newVertxStub: both this wrapper and the delegate start with default call options.
     */
    private AdbmAgentServiceVertxStub(io.grpc.Channel channel) {
      super(channel);
      // The delegate gets the same channel, so both stubs address one connection.
      delegateStub = AdbmAgentServiceGrpc.newStub(channel);
      // Captured once here; later calls reuse this context instead of looking it up again.
      ctx = (ContextInternal)Vertx.currentContext();
    }

    /**
     * Reached through build when a caller derives a stub with changed options.
     */
    private AdbmAgentServiceVertxStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
      // Applies callOptions to the delegate as well. Only the delegate sends calls, so without
      // this, deadlines or other options set on the wrapper would never reach the wire.
      delegateStub = AdbmAgentServiceGrpc.newStub(channel).build(channel, callOptions);
      // Captures the context of the thread that derives the stub, not the parent's ctx, so a stub
      // derived off a Vert.x thread ends up with null here.
      ctx = (ContextInternal)Vertx.currentContext();
    }

    /**
     * AbstractStub calls this from its with... methods; returning a new wrapper leaves the
     * original stub and its options unchanged.
     */
    @Override
    protected AdbmAgentServiceVertxStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new AdbmAgentServiceVertxStub(channel, callOptions);
    }

    /**
     * Sends one CommandRequest. The reply is Empty, so the Future only tells success from failure.
     */
    public Future<com.google.protobuf.Empty> executeCommand(CommandRequest request) {
      // delegateStub::executeCommand has the (request, StreamObserver) shape that
      // ClientCalls.oneToOne expects; the library supplies the observer and completes the returned
      // Future from its single reply or error.
      return ClientCalls.oneToOne(ctx, request, delegateStub::executeCommand);
    }

    /**
     * ApplyBackupConfigRequest in, Empty back; errors reach the caller as a failed Future, not as
     * a thrown exception.
     */
    public Future<com.google.protobuf.Empty> applyConfig(ApplyBackupConfigRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::applyConfig);
    }

    /**
     * Request type is CASArchiveCommand; the Empty reply carries no data, so success or failure is
     * the whole answer.
     */
    public Future<com.google.protobuf.Empty> compareAndSetArchiveCommand(CASArchiveCommand request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::compareAndSetArchiveCommand);
    }

    /**
     * VerifyRestorePointRequest in, Empty back; failure of the Future is the only negative answer.
     */
    public Future<com.google.protobuf.Empty> verifyRestorePoint(VerifyRestorePointRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::verifyRestorePoint);
    }

    /**
     * StartBackupRequest in, Empty back. The Future completes when the server replies, whatever
     * work it goes on doing afterwards.
     */
    public Future<com.google.protobuf.Empty> startBackup(StartBackupRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::startBackup);
    }

    /**
     * TerminateRequest in, Empty back; the Future reports only whether the server accepted the
     * call.
     */
    public Future<com.google.protobuf.Empty> terminate(TerminateRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::terminate);
    }

    /**
     * GetBackupInfoRequest in, but the reply type is Empty, so the Future holds no payload for the
     * caller to read.
     */
    public Future<com.google.protobuf.Empty> getBackupInfo(GetBackupInfoRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::getBackupInfo);
    }

    /**
     * StartRestoreRequest in, Empty back; sent with the options this stub carries.
     */
    public Future<com.google.protobuf.Empty> startRestore(StartRestoreRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::startRestore);
    }

    /**
     * SaveS3SslCertificateRequest in, Empty back; success or failure is the whole result.
     */
    public Future<com.google.protobuf.Empty> saveS3SslCertificate(SaveS3SslCertificateRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::saveS3SslCertificate);
    }

    /**
     * One of the calls with a real payload: the Future completes with a GetS3CaCertResponse.
     */
    public Future<GetS3CaCertResponse> getS3SslCertificatesDetails(GetS3SslCertificatesDetailsRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::getS3SslCertificatesDetails);
    }

    /**
     * Request is Empty, so callers pass Empty.getDefaultInstance(); the Future yields an
     * AdbSegmentConfigurationResponse.
     */
    public Future<AdbSegmentConfigurationResponse> getAdbSegmentConfigurations(com.google.protobuf.Empty request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::getAdbSegmentConfigurations);
    }

    /**
     * ClusterInfoRequest in; the Future completes with a ClusterInfoResponse.
     */
    public Future<ClusterInfoResponse> getClusterInfo(ClusterInfoRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::getClusterInfo);
    }

    /**
     * Request is Empty; the Future completes with a GetDatabasesResponse.
     */
    public Future<GetDatabasesResponse> getDatabases(com.google.protobuf.Empty request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::getDatabases);
    }

    /**
     * CleanupBackupRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> cleanupBackup(CleanupBackupRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::cleanupBackup);
    }

    /**
     * CheckClusterStoppedRequest in, Empty back, so a negative answer can only show up as a failed
     * Future.
     */
    public Future<com.google.protobuf.Empty> checkClusterStopped(CheckClusterStoppedRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::checkClusterStopped);
    }

    /**
     * RecoverClusterRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> recoverCluster(RecoverClusterRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::recoverCluster);
    }

    /**
     * CreateBackupConfigFilesRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> createBackupConfigFiles(CreateBackupConfigFilesRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::createBackupConfigFiles);
    }

    /**
     * CreateStreamConfigFileRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> createStreamConfigFile(CreateStreamConfigFileRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::createStreamConfigFile);
    }

    /**
     * PrepareSegmentDataDirsRequest in, Empty back; the request type name differs slightly from
     * the method name.
     */
    public Future<com.google.protobuf.Empty> prepareSegmentsDataDirs(PrepareSegmentDataDirsRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::prepareSegmentsDataDirs);
    }

    /**
     * BackupConfigFilesRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> backupConfigFiles(BackupConfigFilesRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::backupConfigFiles);
    }

    /**
     * RestoreConfigFilesRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> restoreConfigFiles(RestoreConfigFilesRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::restoreConfigFiles);
    }

    /**
     * Request is Empty; the Future completes with a GetConfigFilesForBackupResponse.
     */
    public Future<GetConfigFilesForBackupResponse> getConfigFilesForBackup(com.google.protobuf.Empty request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::getConfigFilesForBackup);
    }

    /**
     * ReplaceWithDraftBackupConfigFileRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> replaceWithDraftBackupConfigFile(ReplaceWithDraftBackupConfigFileRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::replaceWithDraftBackupConfigFile);
    }

    /**
     * VerifyStorageRequest in, Empty back, so an inaccessible storage can only appear as a failed
     * Future.
     */
    public Future<com.google.protobuf.Empty> verifyStorageAccess(VerifyStorageRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::verifyStorageAccess);
    }

    /**
     * Request is Empty; the Future yields an ActualizeRolesResponse, the same reply type as
     * actualizeRolesForcibly.
     */
    public Future<ActualizeRolesResponse> actualizeRoles(com.google.protobuf.Empty request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::actualizeRoles);
    }

    /**
     * AwaitSegmentReadyRequest in, Empty back; the Future stays pending until the server replies,
     * bounded only by any deadline set on this stub.
     */
    public Future<com.google.protobuf.Empty> awaitSegmentReady(AwaitSegmentReadyRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::awaitSegmentReady);
    }

    /**
     * AwaitMirrorSyncedRequest in, Empty back; like the other await calls, it completes only when
     * the server answers.
     */
    public Future<com.google.protobuf.Empty> awaitMirrorSynced(AwaitMirrorSyncedRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::awaitMirrorSynced);
    }

    /**
     * AwaitDatabaseStateRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> awaitDatabaseState(AwaitDatabaseStateRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::awaitDatabaseState);
    }

    /**
     * AwaitDatabaseTimelineIdRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> awaitDatabaseTimelineId(AwaitDatabaseTimelineIdRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::awaitDatabaseTimelineId);
    }

    /**
     * RecoverSegmentRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> recoverSegment(RecoverSegmentRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::recoverSegment);
    }

    /**
     * CopyS3CertificateRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> copyS3Certificate(CopyS3CertificateRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::copyS3Certificate);
    }

    /**
     * LogicalBackupRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> startLogicalBackup(LogicalBackupRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::startLogicalBackup);
    }

    /**
     * DeleteLogicalBackupRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> deleteLogicalBackup(DeleteLogicalBackupRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::deleteLogicalBackup);
    }

    /**
     * LogicalRestoreRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> startLogicalRestore(LogicalRestoreRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::startLogicalRestore);
    }

    /**
     * SaveDDboostPluginConfigRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> saveDDboostPluginConfig(SaveDDboostPluginConfigRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::saveDDboostPluginConfig);
    }

    /**
     * SaveS3PluginConfigRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> saveS3PluginConfig(SaveS3PluginConfigRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::saveS3PluginConfig);
    }

    /**
     * FetchDataForRestoreRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> fetchDataForRestore(FetchDataForRestoreRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::fetchDataForRestore);
    }

    /**
     * RestoreTableRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> restoreTable(RestoreTableRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::restoreTable);
    }

    /**
     * CleanupTempDataRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> cleanupTempData(CleanupTempDataRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::cleanupTempData);
    }

    /**
     * Request is Empty; it returns the same ActualizeRolesResponse type as actualizeRoles but goes
     * out as a separate RPC.
     */
    public Future<ActualizeRolesResponse> actualizeRolesForcibly(com.google.protobuf.Empty request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::actualizeRolesForcibly);
    }

    /**
     * GetPgSettingRequest in; the Future completes with a GetPgSettingResponse.
     */
    public Future<GetPgSettingResponse> getPgSetting(GetPgSettingRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::getPgSetting);
    }

    /**
     * VerifyBackupRequest in, Empty back.
     */
    public Future<com.google.protobuf.Empty> verifyBackup(VerifyBackupRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::verifyBackup);
    }

    /**
     * CheckStanzaExistsRequest in, Empty back, so absence can only be reported as a failed Future.
     */
    public Future<com.google.protobuf.Empty> checkStanzaExists(CheckStanzaExistsRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::checkStanzaExists);
    }

    /**
     * Request type FileRequest comes from ADBM.common, not ADBM.agent; the reply is Empty, so no
     * file content comes back through this Future.
     */
    public Future<com.google.protobuf.Empty> downloadAgentFile(FileRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::downloadAgentFile);
    }

    /**
     * GetStorageInfoRequest in; the Future completes with a GetStorageInfoResponse.
     */
    public Future<GetStorageInfoResponse> getStorageInfo(GetStorageInfoRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::getStorageInfo);
    }

    /**
     * StartPostgresRequest, also from ADBM.common, goes in; Empty comes back.
     */
    public Future<com.google.protobuf.Empty> startPostgresWithStateCheck(StartPostgresRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::startPostgresWithStateCheck);
    }

    /**
     * CheckTimelineMatchRequest in, Empty back, so a mismatch can only surface as a failed Future.
     */
    public Future<com.google.protobuf.Empty> checkTimelineOfClusterAndRepositoryMatch(CheckTimelineMatchRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::checkTimelineOfClusterAndRepositoryMatch);
    }

    /**
     * GetControlDataRequest in, but the reply type is Empty, so the Future carries no data.
     */
    public Future<com.google.protobuf.Empty> getControlData(GetControlDataRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::getControlData);
    }

    /**
     * Last client call: ArchiveNotificationRequest in, and the Future completes with an
     * ArchiveNotificationResponse.
     */
    public Future<ArchiveNotificationResponse> archivePushNotification(ArchiveNotificationRequest request) {
      return ClientCalls.oneToOne(ctx, request, delegateStub::archivePushNotification);
    }

  }

  /**
   * Server side: subclass it, override the RPCs this process serves, and hand the object to a gRPC
   * server through bindService. Any method left as is throws StatusRuntimeException with
   * UNIMPLEMENTED when its RPC arrives.
   */
  public static abstract class AdbmAgentServiceVertxImplBase implements io.grpc.BindableService {

    /**
     * Null until withCompression is called. It is read only inside bindService, which copies it
     * into each MethodHandlers, so set it before binding.
     */
    private String compression;
    /**
     * Set whether the server will try to use a compressed response.
     *
     * @param compression the compression, e.g {@code gzip}
     */
    public AdbmAgentServiceVertxImplBase withCompression(String compression) {
      // Stored for later use; it has no effect on a ServerServiceDefinition that bindService has
      // already returned.
      this.compression = compression;
      // Returns this so the call can chain straight into bindService.
      return this;
    }

    /**
     * Default for every RPC below: it throws instead of returning a failed Future, so the error
     * leaves the method before any Future exists. An override returns a Future that the handler
     * relays to the caller.
     */
    public Future<com.google.protobuf.Empty> executeCommand(CommandRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * An override signals success by completing its Future with Empty, for example
     * Empty.getDefaultInstance().
     */
    public Future<com.google.protobuf.Empty> applyConfig(ApplyBackupConfigRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> compareAndSetArchiveCommand(CASArchiveCommand request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * An override reports a negative result by failing its Future, since the reply type is Empty.
     */
    public Future<com.google.protobuf.Empty> verifyRestorePoint(VerifyRestorePointRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * An override that completes its Future early ends the RPC early, because the handler replies
     * as soon as the Future completes.
     */
    public Future<com.google.protobuf.Empty> startBackup(StartBackupRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> terminate(TerminateRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> getBackupInfo(GetBackupInfoRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> startRestore(StartRestoreRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> saveS3SslCertificate(SaveS3SslCertificateRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * An override must complete its Future with a GetS3CaCertResponse; the handler sends it as the
     * single reply.
     */
    public Future<GetS3CaCertResponse> getS3SslCertificatesDetails(GetS3SslCertificatesDetailsRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * The request is Empty, so an override has no caller-supplied fields to read.
     */
    public Future<AdbSegmentConfigurationResponse> getAdbSegmentConfigurations(com.google.protobuf.Empty request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * An override completes its Future with the ClusterInfoResponse sent back to the caller.
     */
    public Future<ClusterInfoResponse> getClusterInfo(ClusterInfoRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * The request is Empty; an override completes its Future with a GetDatabasesResponse.
     */
    public Future<GetDatabasesResponse> getDatabases(com.google.protobuf.Empty request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> cleanupBackup(CleanupBackupRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * An override reports a cluster that is still running by failing the Future, as Empty carries
     * no flag.
     */
    public Future<com.google.protobuf.Empty> checkClusterStopped(CheckClusterStoppedRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> recoverCluster(RecoverClusterRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> createBackupConfigFiles(CreateBackupConfigFilesRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> createStreamConfigFile(CreateStreamConfigFileRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> prepareSegmentsDataDirs(PrepareSegmentDataDirsRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> backupConfigFiles(BackupConfigFilesRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> restoreConfigFiles(RestoreConfigFilesRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * The request is Empty; an override replies with a GetConfigFilesForBackupResponse.
     */
    public Future<GetConfigFilesForBackupResponse> getConfigFilesForBackup(com.google.protobuf.Empty request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> replaceWithDraftBackupConfigFile(ReplaceWithDraftBackupConfigFileRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> verifyStorageAccess(VerifyStorageRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * The request is Empty; an override replies with an ActualizeRolesResponse.
     */
    public Future<ActualizeRolesResponse> actualizeRoles(com.google.protobuf.Empty request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * The caller waits until this Future completes, so an override controls how long the RPC stays
     * open.
     */
    public Future<com.google.protobuf.Empty> awaitSegmentReady(AwaitSegmentReadyRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> awaitMirrorSynced(AwaitMirrorSyncedRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> awaitDatabaseState(AwaitDatabaseStateRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> awaitDatabaseTimelineId(AwaitDatabaseTimelineIdRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> recoverSegment(RecoverSegmentRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> copyS3Certificate(CopyS3CertificateRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> startLogicalBackup(LogicalBackupRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> deleteLogicalBackup(DeleteLogicalBackupRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> startLogicalRestore(LogicalRestoreRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> saveDDboostPluginConfig(SaveDDboostPluginConfigRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> saveS3PluginConfig(SaveS3PluginConfigRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> fetchDataForRestore(FetchDataForRestoreRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> restoreTable(RestoreTableRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> cleanupTempData(CleanupTempDataRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * Separate RPC from actualizeRoles with the same request and reply types; overriding one does
     * not implement the other.
     */
    public Future<ActualizeRolesResponse> actualizeRolesForcibly(com.google.protobuf.Empty request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * An override completes its Future with a GetPgSettingResponse.
     */
    public Future<GetPgSettingResponse> getPgSetting(GetPgSettingRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> verifyBackup(VerifyBackupRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> checkStanzaExists(CheckStanzaExistsRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * The request type is FileRequest from ADBM.common; the reply is Empty.
     */
    public Future<com.google.protobuf.Empty> downloadAgentFile(FileRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * An override completes its Future with a GetStorageInfoResponse.
     */
    public Future<GetStorageInfoResponse> getStorageInfo(GetStorageInfoRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * The request type is StartPostgresRequest from ADBM.common; the reply is Empty.
     */
    public Future<com.google.protobuf.Empty> startPostgresWithStateCheck(StartPostgresRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> checkTimelineOfClusterAndRepositoryMatch(CheckTimelineMatchRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    public Future<com.google.protobuf.Empty> getControlData(GetControlDataRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * An override completes its Future with an ArchiveNotificationResponse.
     */
    public Future<ArchiveNotificationResponse> archivePushNotification(ArchiveNotificationRequest request) {
      throw new StatusRuntimeException(Status.UNIMPLEMENTED);
    }

    /**
     * Final, so subclasses cannot change how RPCs are registered. Each call builds a new
     * definition with new handlers that read compression as it is at that moment. Every entry uses
     * asyncUnaryCall, and each handler's type arguments must match the request and reply types of
     * the descriptor beside it, because invoke casts to those types later.
     */
    public final io.grpc.ServerServiceDefinition bindService() {
      // Starts from the service descriptor; build() checks that the added methods match the
      // descriptor's methods. Each addMethod pairs a descriptor from AdbmAgentServiceGrpc with a
      // handler holding this object, one METHODID and the current compression.
      return ServerServiceDefinition.builder(AdbmAgentServiceGrpc.getServiceDescriptor())
          .addMethod(
            AdbmAgentServiceGrpc.getExecuteCommandMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                CommandRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_EXECUTE_COMMAND, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getApplyConfigMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ApplyBackupConfigRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_APPLY_CONFIG, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getCompareAndSetArchiveCommandMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                CASArchiveCommand,
                com.google.protobuf.Empty>(
                  this, METHODID_COMPARE_AND_SET_ARCHIVE_COMMAND, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getVerifyRestorePointMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                VerifyRestorePointRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_VERIFY_RESTORE_POINT, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getStartBackupMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                StartBackupRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_START_BACKUP, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getTerminateMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                TerminateRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_TERMINATE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetBackupInfoMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                GetBackupInfoRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_GET_BACKUP_INFO, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getStartRestoreMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                StartRestoreRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_START_RESTORE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getSaveS3SslCertificateMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                SaveS3SslCertificateRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_SAVE_S3SSL_CERTIFICATE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetS3SslCertificatesDetailsMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                GetS3SslCertificatesDetailsRequest,
                GetS3CaCertResponse>(
                  this, METHODID_GET_S3SSL_CERTIFICATES_DETAILS, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetAdbSegmentConfigurationsMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.google.protobuf.Empty,
                AdbSegmentConfigurationResponse>(
                  this, METHODID_GET_ADB_SEGMENT_CONFIGURATIONS, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetClusterInfoMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ClusterInfoRequest,
                ClusterInfoResponse>(
                  this, METHODID_GET_CLUSTER_INFO, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetDatabasesMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.google.protobuf.Empty,
                GetDatabasesResponse>(
                  this, METHODID_GET_DATABASES, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getCleanupBackupMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                CleanupBackupRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_CLEANUP_BACKUP, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getCheckClusterStoppedMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                CheckClusterStoppedRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_CHECK_CLUSTER_STOPPED, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getRecoverClusterMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                RecoverClusterRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_RECOVER_CLUSTER, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getCreateBackupConfigFilesMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                CreateBackupConfigFilesRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_CREATE_BACKUP_CONFIG_FILES, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getCreateStreamConfigFileMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                CreateStreamConfigFileRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_CREATE_STREAM_CONFIG_FILE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getPrepareSegmentsDataDirsMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                PrepareSegmentDataDirsRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_PREPARE_SEGMENTS_DATA_DIRS, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getBackupConfigFilesMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                BackupConfigFilesRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_BACKUP_CONFIG_FILES, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getRestoreConfigFilesMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                RestoreConfigFilesRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_RESTORE_CONFIG_FILES, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetConfigFilesForBackupMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.google.protobuf.Empty,
                GetConfigFilesForBackupResponse>(
                  this, METHODID_GET_CONFIG_FILES_FOR_BACKUP, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getReplaceWithDraftBackupConfigFileMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ReplaceWithDraftBackupConfigFileRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_REPLACE_WITH_DRAFT_BACKUP_CONFIG_FILE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getVerifyStorageAccessMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                VerifyStorageRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_VERIFY_STORAGE_ACCESS, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getActualizeRolesMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.google.protobuf.Empty,
                ActualizeRolesResponse>(
                  this, METHODID_ACTUALIZE_ROLES, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getAwaitSegmentReadyMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                AwaitSegmentReadyRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_AWAIT_SEGMENT_READY, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getAwaitMirrorSyncedMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                AwaitMirrorSyncedRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_AWAIT_MIRROR_SYNCED, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getAwaitDatabaseStateMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                AwaitDatabaseStateRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_AWAIT_DATABASE_STATE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getAwaitDatabaseTimelineIdMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                AwaitDatabaseTimelineIdRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_AWAIT_DATABASE_TIMELINE_ID, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getRecoverSegmentMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                RecoverSegmentRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_RECOVER_SEGMENT, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getCopyS3CertificateMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                CopyS3CertificateRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_COPY_S3CERTIFICATE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getStartLogicalBackupMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                LogicalBackupRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_START_LOGICAL_BACKUP, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getDeleteLogicalBackupMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                DeleteLogicalBackupRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_DELETE_LOGICAL_BACKUP, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getStartLogicalRestoreMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                LogicalRestoreRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_START_LOGICAL_RESTORE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getSaveDDboostPluginConfigMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                SaveDDboostPluginConfigRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_SAVE_DDBOOST_PLUGIN_CONFIG, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getSaveS3PluginConfigMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                SaveS3PluginConfigRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_SAVE_S3PLUGIN_CONFIG, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getFetchDataForRestoreMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                FetchDataForRestoreRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_FETCH_DATA_FOR_RESTORE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getRestoreTableMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                RestoreTableRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_RESTORE_TABLE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getCleanupTempDataMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                CleanupTempDataRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_CLEANUP_TEMP_DATA, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getActualizeRolesForciblyMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.google.protobuf.Empty,
                ActualizeRolesResponse>(
                  this, METHODID_ACTUALIZE_ROLES_FORCIBLY, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetPgSettingMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                GetPgSettingRequest,
                GetPgSettingResponse>(
                  this, METHODID_GET_PG_SETTING, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getVerifyBackupMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                VerifyBackupRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_VERIFY_BACKUP, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getCheckStanzaExistsMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                CheckStanzaExistsRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_CHECK_STANZA_EXISTS, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getDownloadAgentFileMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                FileRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_DOWNLOAD_AGENT_FILE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetStorageInfoMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                GetStorageInfoRequest,
                GetStorageInfoResponse>(
                  this, METHODID_GET_STORAGE_INFO, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getStartPostgresWithStateCheckMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                StartPostgresRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_START_POSTGRES_WITH_STATE_CHECK, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getCheckTimelineOfClusterAndRepositoryMatchMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                CheckTimelineMatchRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_CHECK_TIMELINE_OF_CLUSTER_AND_REPOSITORY_MATCH, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetControlDataMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                GetControlDataRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_GET_CONTROL_DATA, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getArchivePushNotificationMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ArchiveNotificationRequest,
                ArchiveNotificationResponse>(
                  this, METHODID_ARCHIVE_PUSH_NOTIFICATION, compression)))
          .build();
    }
  }

  /**
   * Ids 0 to 48 select the branch in MethodHandlers.invoke, and bindService hands each handler one
   * of them. They are private and never sent over the wire, so what matters is that each is unique
   * and that bindService and the switch use the same one for each RPC.
   */
  private static final int METHODID_EXECUTE_COMMAND = 0;
  private static final int METHODID_APPLY_CONFIG = 1;
  private static final int METHODID_COMPARE_AND_SET_ARCHIVE_COMMAND = 2;
  private static final int METHODID_VERIFY_RESTORE_POINT = 3;
  private static final int METHODID_START_BACKUP = 4;
  private static final int METHODID_TERMINATE = 5;
  private static final int METHODID_GET_BACKUP_INFO = 6;
  private static final int METHODID_START_RESTORE = 7;
  private static final int METHODID_SAVE_S3SSL_CERTIFICATE = 8;
  private static final int METHODID_GET_S3SSL_CERTIFICATES_DETAILS = 9;
  private static final int METHODID_GET_ADB_SEGMENT_CONFIGURATIONS = 10;
  private static final int METHODID_GET_CLUSTER_INFO = 11;
  private static final int METHODID_GET_DATABASES = 12;
  private static final int METHODID_CLEANUP_BACKUP = 13;
  private static final int METHODID_CHECK_CLUSTER_STOPPED = 14;
  private static final int METHODID_RECOVER_CLUSTER = 15;
  private static final int METHODID_CREATE_BACKUP_CONFIG_FILES = 16;
  private static final int METHODID_CREATE_STREAM_CONFIG_FILE = 17;
  private static final int METHODID_PREPARE_SEGMENTS_DATA_DIRS = 18;
  private static final int METHODID_BACKUP_CONFIG_FILES = 19;
  private static final int METHODID_RESTORE_CONFIG_FILES = 20;
  private static final int METHODID_GET_CONFIG_FILES_FOR_BACKUP = 21;
  private static final int METHODID_REPLACE_WITH_DRAFT_BACKUP_CONFIG_FILE = 22;
  private static final int METHODID_VERIFY_STORAGE_ACCESS = 23;
  /**
   * Shared by no other RPC even though actualizeRolesForcibly uses the same types; it keeps id 39.
   */
  private static final int METHODID_ACTUALIZE_ROLES = 24;
  private static final int METHODID_AWAIT_SEGMENT_READY = 25;
  private static final int METHODID_AWAIT_MIRROR_SYNCED = 26;
  private static final int METHODID_AWAIT_DATABASE_STATE = 27;
  private static final int METHODID_AWAIT_DATABASE_TIMELINE_ID = 28;
  private static final int METHODID_RECOVER_SEGMENT = 29;
  private static final int METHODID_COPY_S3CERTIFICATE = 30;
  private static final int METHODID_START_LOGICAL_BACKUP = 31;
  private static final int METHODID_DELETE_LOGICAL_BACKUP = 32;
  private static final int METHODID_START_LOGICAL_RESTORE = 33;
  private static final int METHODID_SAVE_DDBOOST_PLUGIN_CONFIG = 34;
  private static final int METHODID_SAVE_S3PLUGIN_CONFIG = 35;
  private static final int METHODID_FETCH_DATA_FOR_RESTORE = 36;
  private static final int METHODID_RESTORE_TABLE = 37;
  private static final int METHODID_CLEANUP_TEMP_DATA = 38;
  private static final int METHODID_ACTUALIZE_ROLES_FORCIBLY = 39;
  private static final int METHODID_GET_PG_SETTING = 40;
  private static final int METHODID_VERIFY_BACKUP = 41;
  private static final int METHODID_CHECK_STANZA_EXISTS = 42;
  private static final int METHODID_DOWNLOAD_AGENT_FILE = 43;
  private static final int METHODID_GET_STORAGE_INFO = 44;
  private static final int METHODID_START_POSTGRES_WITH_STATE_CHECK = 45;
  private static final int METHODID_CHECK_TIMELINE_OF_CLUSTER_AND_REPOSITORY_MATCH = 46;
  private static final int METHODID_GET_CONTROL_DATA = 47;
  /**
   * Highest id. A new RPC needs the next unused value plus a case in invoke, an addMethod entry, a
   * default in the base class and a client method.
   */
  private static final int METHODID_ARCHIVE_PUSH_NOTIFICATION = 48;

  /**
   * One instance per registered RPC. It implements all four ServerCalls method shapes, but
   * bindService wraps instances only in asyncUnaryCall, so the unary invoke is the one reached and
   * the streaming invoke rejects every id.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * Target of every dispatch: the object whose bindService created this handler.
     */
    private final AdbmAgentServiceVertxImplBase serviceImpl;
    /**
     * Fixed per handler; it picks the switch branch in invoke.
     */
    private final int methodId;
    /**
     * Copy of the service's compression at bind time, passed along on each call.
     */
    private final String compression;

    /**
     * Called only from bindService, once per RPC.
     */
    MethodHandlers(AdbmAgentServiceVertxImplBase serviceImpl, int methodId, String compression) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
      this.compression = compression;
    }

    /**
     * Runs for each incoming unary call. The id picks the RPC, the generic request and observer
     * are cast to that RPC's types, and io.vertx.grpc.stub.ServerCalls.oneToOne calls the service
     * method and relays its Future's outcome to the observer with the stored compression. The
     * unchecked casts hold because bindService built this handler with the same types as the
     * descriptor it registered.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // bindService passes only ids that have a case; any other id falls to default.
      switch (methodId) {
        // Id 0: a CommandRequest is handed to executeCommand, and its Empty result goes back
        // through the observer.
        case METHODID_EXECUTE_COMMAND:
          io.vertx.grpc.stub.ServerCalls.oneToOne((CommandRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::executeCommand);
          break;
        // Id 1: an ApplyBackupConfigRequest goes to applyConfig; the reply is Empty.
        case METHODID_APPLY_CONFIG:
          io.vertx.grpc.stub.ServerCalls.oneToOne((ApplyBackupConfigRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::applyConfig);
          break;
        // Id 2: a CASArchiveCommand goes to compareAndSetArchiveCommand; the reply is Empty.
        case METHODID_COMPARE_AND_SET_ARCHIVE_COMMAND:
          io.vertx.grpc.stub.ServerCalls.oneToOne((CASArchiveCommand) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::compareAndSetArchiveCommand);
          break;
        // Id 3: a VerifyRestorePointRequest goes to verifyRestorePoint.
        case METHODID_VERIFY_RESTORE_POINT:
          io.vertx.grpc.stub.ServerCalls.oneToOne((VerifyRestorePointRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::verifyRestorePoint);
          break;
        // Id 4: a StartBackupRequest goes to startBackup; the reply is sent when the returned
        // Future completes.
        case METHODID_START_BACKUP:
          io.vertx.grpc.stub.ServerCalls.oneToOne((StartBackupRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::startBackup);
          break;
        // Id 5: a TerminateRequest goes to terminate.
        case METHODID_TERMINATE:
          io.vertx.grpc.stub.ServerCalls.oneToOne((TerminateRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::terminate);
          break;
        // Id 6: a GetBackupInfoRequest goes to getBackupInfo, and the observer is cast to Empty to
        // match its reply type.
        case METHODID_GET_BACKUP_INFO:
          io.vertx.grpc.stub.ServerCalls.oneToOne((GetBackupInfoRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::getBackupInfo);
          break;
        // Id 7: a StartRestoreRequest goes to startRestore.
        case METHODID_START_RESTORE:
          io.vertx.grpc.stub.ServerCalls.oneToOne((StartRestoreRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::startRestore);
          break;
        // Id 8: a SaveS3SslCertificateRequest goes to saveS3SslCertificate.
        case METHODID_SAVE_S3SSL_CERTIFICATE:
          io.vertx.grpc.stub.ServerCalls.oneToOne((SaveS3SslCertificateRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::saveS3SslCertificate);
          break;
        // Id 9: the observer is cast to GetS3CaCertResponse, the reply type of
        // getS3SslCertificatesDetails.
        case METHODID_GET_S3SSL_CERTIFICATES_DETAILS:
          io.vertx.grpc.stub.ServerCalls.oneToOne((GetS3SslCertificatesDetailsRequest) request,
              (io.grpc.stub.StreamObserver<GetS3CaCertResponse>) responseObserver,
              compression,
              serviceImpl::getS3SslCertificatesDetails);
          break;
        // Id 10: the request is cast to Empty, and the observer expects an
        // AdbSegmentConfigurationResponse.
        case METHODID_GET_ADB_SEGMENT_CONFIGURATIONS:
          io.vertx.grpc.stub.ServerCalls.oneToOne((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<AdbSegmentConfigurationResponse>) responseObserver,
              compression,
              serviceImpl::getAdbSegmentConfigurations);
          break;
        // Id 11: a ClusterInfoRequest goes to getClusterInfo, and a ClusterInfoResponse goes back.
        case METHODID_GET_CLUSTER_INFO:
          io.vertx.grpc.stub.ServerCalls.oneToOne((ClusterInfoRequest) request,
              (io.grpc.stub.StreamObserver<ClusterInfoResponse>) responseObserver,
              compression,
              serviceImpl::getClusterInfo);
          break;
        // Id 12: an Empty request goes to getDatabases, and a GetDatabasesResponse goes back.
        case METHODID_GET_DATABASES:
          io.vertx.grpc.stub.ServerCalls.oneToOne((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<GetDatabasesResponse>) responseObserver,
              compression,
              serviceImpl::getDatabases);
          break;
        // Id 13: a CleanupBackupRequest goes to cleanupBackup.
        case METHODID_CLEANUP_BACKUP:
          io.vertx.grpc.stub.ServerCalls.oneToOne((CleanupBackupRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::cleanupBackup);
          break;
        // Id 14: a CheckClusterStoppedRequest goes to checkClusterStopped.
        case METHODID_CHECK_CLUSTER_STOPPED:
          io.vertx.grpc.stub.ServerCalls.oneToOne((CheckClusterStoppedRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::checkClusterStopped);
          break;
        // Id 15: a RecoverClusterRequest goes to recoverCluster.
        case METHODID_RECOVER_CLUSTER:
          io.vertx.grpc.stub.ServerCalls.oneToOne((RecoverClusterRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::recoverCluster);
          break;
        // Id 16: a CreateBackupConfigFilesRequest goes to createBackupConfigFiles.
        case METHODID_CREATE_BACKUP_CONFIG_FILES:
          io.vertx.grpc.stub.ServerCalls.oneToOne((CreateBackupConfigFilesRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::createBackupConfigFiles);
          break;
        // Id 17: a CreateStreamConfigFileRequest goes to createStreamConfigFile.
        case METHODID_CREATE_STREAM_CONFIG_FILE:
          io.vertx.grpc.stub.ServerCalls.oneToOne((CreateStreamConfigFileRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::createStreamConfigFile);
          break;
        // Id 18: a PrepareSegmentDataDirsRequest goes to prepareSegmentsDataDirs.
        case METHODID_PREPARE_SEGMENTS_DATA_DIRS:
          io.vertx.grpc.stub.ServerCalls.oneToOne((PrepareSegmentDataDirsRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::prepareSegmentsDataDirs);
          break;
        // Id 19: a BackupConfigFilesRequest goes to backupConfigFiles.
        case METHODID_BACKUP_CONFIG_FILES:
          io.vertx.grpc.stub.ServerCalls.oneToOne((BackupConfigFilesRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::backupConfigFiles);
          break;
        // Id 20: a RestoreConfigFilesRequest goes to restoreConfigFiles.
        case METHODID_RESTORE_CONFIG_FILES:
          io.vertx.grpc.stub.ServerCalls.oneToOne((RestoreConfigFilesRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::restoreConfigFiles);
          break;
        // Id 21: an Empty request goes to getConfigFilesForBackup, and a
        // GetConfigFilesForBackupResponse goes back.
        case METHODID_GET_CONFIG_FILES_FOR_BACKUP:
          io.vertx.grpc.stub.ServerCalls.oneToOne((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<GetConfigFilesForBackupResponse>) responseObserver,
              compression,
              serviceImpl::getConfigFilesForBackup);
          break;
        // Id 22: a ReplaceWithDraftBackupConfigFileRequest goes to
        // replaceWithDraftBackupConfigFile.
        case METHODID_REPLACE_WITH_DRAFT_BACKUP_CONFIG_FILE:
          io.vertx.grpc.stub.ServerCalls.oneToOne((ReplaceWithDraftBackupConfigFileRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::replaceWithDraftBackupConfigFile);
          break;
        // Id 23: a VerifyStorageRequest goes to verifyStorageAccess.
        case METHODID_VERIFY_STORAGE_ACCESS:
          io.vertx.grpc.stub.ServerCalls.oneToOne((VerifyStorageRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::verifyStorageAccess);
          break;
        // Id 24: an Empty request goes to actualizeRoles, and an ActualizeRolesResponse goes back.
        case METHODID_ACTUALIZE_ROLES:
          io.vertx.grpc.stub.ServerCalls.oneToOne((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<ActualizeRolesResponse>) responseObserver,
              compression,
              serviceImpl::actualizeRoles);
          break;
        // Id 25: an AwaitSegmentReadyRequest goes to awaitSegmentReady; the reply waits on the
        // returned Future.
        case METHODID_AWAIT_SEGMENT_READY:
          io.vertx.grpc.stub.ServerCalls.oneToOne((AwaitSegmentReadyRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::awaitSegmentReady);
          break;
        // Id 26: an AwaitMirrorSyncedRequest goes to awaitMirrorSynced.
        case METHODID_AWAIT_MIRROR_SYNCED:
          io.vertx.grpc.stub.ServerCalls.oneToOne((AwaitMirrorSyncedRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::awaitMirrorSynced);
          break;
        // Id 27: an AwaitDatabaseStateRequest goes to awaitDatabaseState.
        case METHODID_AWAIT_DATABASE_STATE:
          io.vertx.grpc.stub.ServerCalls.oneToOne((AwaitDatabaseStateRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::awaitDatabaseState);
          break;
        // Id 28: an AwaitDatabaseTimelineIdRequest goes to awaitDatabaseTimelineId.
        case METHODID_AWAIT_DATABASE_TIMELINE_ID:
          io.vertx.grpc.stub.ServerCalls.oneToOne((AwaitDatabaseTimelineIdRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::awaitDatabaseTimelineId);
          break;
        // Id 29: a RecoverSegmentRequest goes to recoverSegment.
        case METHODID_RECOVER_SEGMENT:
          io.vertx.grpc.stub.ServerCalls.oneToOne((RecoverSegmentRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::recoverSegment);
          break;
        // Id 30: a CopyS3CertificateRequest goes to copyS3Certificate.
        case METHODID_COPY_S3CERTIFICATE:
          io.vertx.grpc.stub.ServerCalls.oneToOne((CopyS3CertificateRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::copyS3Certificate);
          break;
        // Id 31: a LogicalBackupRequest goes to startLogicalBackup.
        case METHODID_START_LOGICAL_BACKUP:
          io.vertx.grpc.stub.ServerCalls.oneToOne((LogicalBackupRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::startLogicalBackup);
          break;
        // Id 32: a DeleteLogicalBackupRequest goes to deleteLogicalBackup.
        case METHODID_DELETE_LOGICAL_BACKUP:
          io.vertx.grpc.stub.ServerCalls.oneToOne((DeleteLogicalBackupRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::deleteLogicalBackup);
          break;
        // Id 33: a LogicalRestoreRequest goes to startLogicalRestore.
        case METHODID_START_LOGICAL_RESTORE:
          io.vertx.grpc.stub.ServerCalls.oneToOne((LogicalRestoreRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::startLogicalRestore);
          break;
        // Id 34: a SaveDDboostPluginConfigRequest goes to saveDDboostPluginConfig.
        case METHODID_SAVE_DDBOOST_PLUGIN_CONFIG:
          io.vertx.grpc.stub.ServerCalls.oneToOne((SaveDDboostPluginConfigRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::saveDDboostPluginConfig);
          break;
        // Id 35: a SaveS3PluginConfigRequest goes to saveS3PluginConfig.
        case METHODID_SAVE_S3PLUGIN_CONFIG:
          io.vertx.grpc.stub.ServerCalls.oneToOne((SaveS3PluginConfigRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::saveS3PluginConfig);
          break;
        // Id 36: a FetchDataForRestoreRequest goes to fetchDataForRestore.
        case METHODID_FETCH_DATA_FOR_RESTORE:
          io.vertx.grpc.stub.ServerCalls.oneToOne((FetchDataForRestoreRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::fetchDataForRestore);
          break;
        // Id 37: a RestoreTableRequest goes to restoreTable.
        case METHODID_RESTORE_TABLE:
          io.vertx.grpc.stub.ServerCalls.oneToOne((RestoreTableRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::restoreTable);
          break;
        // Id 38: a CleanupTempDataRequest goes to cleanupTempData.
        case METHODID_CLEANUP_TEMP_DATA:
          io.vertx.grpc.stub.ServerCalls.oneToOne((CleanupTempDataRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::cleanupTempData);
          break;
        // Id 39: same cast types as id 24, but dispatches to actualizeRolesForcibly instead of
        // actualizeRoles.
        case METHODID_ACTUALIZE_ROLES_FORCIBLY:
          io.vertx.grpc.stub.ServerCalls.oneToOne((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<ActualizeRolesResponse>) responseObserver,
              compression,
              serviceImpl::actualizeRolesForcibly);
          break;
        // Id 40: a GetPgSettingRequest goes to getPgSetting, and a GetPgSettingResponse goes back.
        case METHODID_GET_PG_SETTING:
          io.vertx.grpc.stub.ServerCalls.oneToOne((GetPgSettingRequest) request,
              (io.grpc.stub.StreamObserver<GetPgSettingResponse>) responseObserver,
              compression,
              serviceImpl::getPgSetting);
          break;
        // Id 41: a VerifyBackupRequest goes to verifyBackup.
        case METHODID_VERIFY_BACKUP:
          io.vertx.grpc.stub.ServerCalls.oneToOne((VerifyBackupRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::verifyBackup);
          break;
        // Id 42: a CheckStanzaExistsRequest goes to checkStanzaExists.
        case METHODID_CHECK_STANZA_EXISTS:
          io.vertx.grpc.stub.ServerCalls.oneToOne((CheckStanzaExistsRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::checkStanzaExists);
          break;
        // Id 43: the request is cast to FileRequest from ADBM.common and handed to
        // downloadAgentFile.
        case METHODID_DOWNLOAD_AGENT_FILE:
          io.vertx.grpc.stub.ServerCalls.oneToOne((FileRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::downloadAgentFile);
          break;
        // Id 44: a GetStorageInfoRequest goes to getStorageInfo, and a GetStorageInfoResponse goes
        // back.
        case METHODID_GET_STORAGE_INFO:
          io.vertx.grpc.stub.ServerCalls.oneToOne((GetStorageInfoRequest) request,
              (io.grpc.stub.StreamObserver<GetStorageInfoResponse>) responseObserver,
              compression,
              serviceImpl::getStorageInfo);
          break;
        // Id 45: a StartPostgresRequest goes to startPostgresWithStateCheck.
        case METHODID_START_POSTGRES_WITH_STATE_CHECK:
          io.vertx.grpc.stub.ServerCalls.oneToOne((StartPostgresRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::startPostgresWithStateCheck);
          break;
        // Id 46: a CheckTimelineMatchRequest goes to checkTimelineOfClusterAndRepositoryMatch.
        case METHODID_CHECK_TIMELINE_OF_CLUSTER_AND_REPOSITORY_MATCH:
          io.vertx.grpc.stub.ServerCalls.oneToOne((CheckTimelineMatchRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::checkTimelineOfClusterAndRepositoryMatch);
          break;
        // Id 47: a GetControlDataRequest goes to getControlData, with the observer cast to Empty.
        case METHODID_GET_CONTROL_DATA:
          io.vertx.grpc.stub.ServerCalls.oneToOne((GetControlDataRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::getControlData);
          break;
        // Id 48, the last one: an ArchiveNotificationRequest goes to archivePushNotification, and
        // an ArchiveNotificationResponse goes back.
        case METHODID_ARCHIVE_PUSH_NOTIFICATION:
          io.vertx.grpc.stub.ServerCalls.oneToOne((ArchiveNotificationRequest) request,
              (io.grpc.stub.StreamObserver<ArchiveNotificationResponse>) responseObserver,
              compression,
              serviceImpl::archivePushNotification);
          break;
        // Reached only by an id with no case above.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Required by the streaming interfaces. No RPC here is registered as streaming, so the switch
     * has only a default and any call ends in AssertionError.
     */
    @Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

}
