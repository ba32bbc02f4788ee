/*
 * Bridges the agent's gRPC endpoints onto the Vert.x event bus, so each RPC becomes a message to a
 * handler address named by an AgentOperation. Most RPCs go through processRequest: it records the
 * caller's reply-to address with the discovery service, sends the request without waiting, and
 * answers with Empty at once. The rest use event-bus request-reply, cast the handler's reply body
 * to the RPC's response type, and turn any failure into a gRPC INTERNAL status.
 * processCachedMessages replays requests held by the cache service, rebuilding each protobuf
 * message from its stored class name and JSON body before sending it.
 */
package io.arenadata.adbm.agent.grpc;

import ADBM.VertxAdbmAgentServiceGrpc;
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
import ADBM.common.Headers;
import ADBM.common.StartPostgresRequest;

import com.google.protobuf.Empty;
import com.google.protobuf.Message;

import io.arenadata.adbm.agent.configuration.properties.GrpcProperties;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.MessageMetadata;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.discovery.ManagerDiscoveryService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean only after the coreVertx bean, whose event bus every method here uses.
 */
@Component
@DependsOn("coreVertx")
public class VertxGrpcAdbmAgentService extends VertxAdbmAgentServiceGrpc.AdbmAgentServiceVertxImplBase {
  private static final Logger log = LoggerFactory.getLogger(VertxGrpcAdbmAgentService.class);
  /**
   * Format template for every event-bus failure log in this class; the %s receives the exception's
   * message, which String.format renders as "null" when the message is absent.
   */
  private static final String EVENTBUS_ERROR_MESSAGE = "Failed to send message to event bus: %s";

  private final Vertx vertx;
  /**
   * Holds operation contexts, each with a list of stored requests; this class only reads it, in
   * processCachedMessages.
   */
  private final CacheMessageService<String, MessageContext<String>> cacheMessageService;
  /**
   * Read only by getStorageInfo, for its send timeout.
   */
  private final GrpcProperties grpcProperties;
  /**
   * Given the reply-to address from the headers of every request that goes through processRequest.
   */
  private final ManagerDiscoveryService managerDiscoveryService;

  /**
   * The qualifier selects the coreVertx instance, the same bean the class-level DependsOn waits
   * for.
   */
  public VertxGrpcAdbmAgentService(@Qualifier("coreVertx") Vertx vertx,
                                   CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                   GrpcProperties grpcProperties,
                                   ManagerDiscoveryService managerDiscoveryService) {
    this.vertx = vertx;
    this.cacheMessageService = cacheMessageService;
    this.grpcProperties = grpcProperties;
    this.managerDiscoveryService = managerDiscoveryService;
  }

  /**
   * Replays every stored request of every cached context, in the order getAll and getRequests
   * return them, to the event-bus address held in the context's operation field. Headers are
   * attached as the stored string with no conversion, and the replay flag is set to "true" so
   * handlers can tell these apart from live calls. Unlike processRequest, no reply-to address is
   * given to the discovery service, and no reply is awaited.
   */
  public void processCachedMessages() {
    cacheMessageService.getAll().forEach(msg -> msg.getRequests()
            .forEach(request -> {
              log.info("Sending cached request for operation: {}, stanzas: {}",
                      msg.getOperationId(),
                      request.getStanzaNames());

              try {
                // Dynamically deserialize protobuf message
                Class<?> messageClass = Class.forName(request.getClassName());
                // Generated protobuf message classes expose a public static newBuilder(), so
                // looking it up by name yields a fresh builder without knowing the type at compile
                // time.
                Method newBuilderMethod = messageClass.getMethod("newBuilder");
                // Passing null as the target is valid because newBuilder is static.
                Message.Builder builder = (Message.Builder) newBuilderMethod.invoke(null);
                // The stored JSON body is parsed into the builder of the matching type, giving a
                // message equal in content to the one first received.
                Message protoRequest = ProtoUtil.jsonToProtobuf(request.getBody(), builder);

                // Uses send, not request, so any reply or handler failure is not observed here.
                vertx.eventBus().send(msg.getOperation(),
                        protoRequest,
                        new DeliveryOptions()
                                .addHeader(MessageMetadata.HEADERS.getHeader(), request.getHeaders())
                                .addHeader(MessageMetadata.IS_FROM_CACHE.getHeader(), "true"));
              } catch (Exception e) {
                // Any failure along the chain, such as an unknown class, a missing newBuilder or
                // JSON that doesn't parse, is logged here, and the loop moves on to the next
                // stored request.
                log.error("Failed to deserialize cached message for operation: {}, className: {}",
                        msg.getOperation(), request.getClassName(), e);
              }
            }));
  }

  @Override
  public Future<Empty> executeCommand(CommandRequest request) {
    // The gRPC call completes as soon as the message is handed to the event bus, so the result of
    // the command is not part of this reply.
    return processRequest(AgentOperation.EXECUTE_COMMAND.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> saveS3SslCertificate(SaveS3SslCertificateRequest request) {
    return processRequest(AgentOperation.SAVE_S3_SSL_CERTIFICATE.getName(), request, request.getHeaders());
  }

  /**
   * Request-reply path: the event bus waits for the handler's answer, using the Vert.x default
   * timeout since no DeliveryOptions are given. The reply body is cast to the response type, and
   * any failure, including a timeout or the absence of a handler, ends as an INTERNAL status.
   */
  @Override
  public Future<GetS3CaCertResponse> getS3SslCertificatesDetails(GetS3SslCertificatesDetailsRequest request) {
    try {
      String handlerAddress = AgentOperation.GET_S3_SSL_CERTIFICATES_DETAILS.getName();
      return vertx.eventBus().request(handlerAddress, request)
              .map(message -> ((GetS3CaCertResponse) message.body()))
              .otherwise(e -> {
                // Throwing inside otherwise fails the returned future with the converted exception
                // instead of recovering, so the client sees INTERNAL carrying the original
                // message.
                throw getStatusRuntimeException(e);
              });
    } catch (Exception e) {
      // Catches only exceptions thrown synchronously while starting the request, before any future
      // exists; asynchronous failures go through otherwise above.
      log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
      return Future.failedFuture(getStatusRuntimeException(e));
    }
  }

  @Override
  public Future<AdbSegmentConfigurationResponse> getAdbSegmentConfigurations(Empty request) {
    try {
      String handlerAddress = AgentOperation.GET_ADB_SEGMENT_CONFIGURATIONS.getName();
      return vertx.eventBus().request(handlerAddress, request)
              .map(message -> ((AdbSegmentConfigurationResponse) message.body()))
              .otherwise(e -> {
                throw getStatusRuntimeException(e);
              });
    } catch (Exception e) {
      log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
      return Future.failedFuture(getStatusRuntimeException(e));
    }
  }

  @Override
  public Future<ClusterInfoResponse> getClusterInfo(ClusterInfoRequest request) {
    try {
      String handlerAddress = AgentOperation.GET_CLUSTER_INFO.getName();
      // Blocks no thread: the returned future completes when the handler replies or the request
      // fails.
      return vertx.eventBus().request(handlerAddress, request)
              .map(message -> ((ClusterInfoResponse) message.body()))
              .otherwise(e -> {
                throw getStatusRuntimeException(e);
              });
    } catch (Exception e) {
      log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
      return Future.failedFuture(getStatusRuntimeException(e));
    }
  }

  @Override
  public Future<Empty> applyConfig(ApplyBackupConfigRequest request) {
    return processRequest(AgentOperation.APPLY_CONFIG.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> compareAndSetArchiveCommand(CASArchiveCommand request) {
    return processRequest(AgentOperation.COMPARE_AND_SET_ARCHIVE_COMMAND.getName(), request, request.getHeaders());
  }

  /**
   * Success here only means the message was sent; a backup that later fails does not fail this
   * call.
   */
  @Override
  public Future<Empty> startBackup(StartBackupRequest request) {
    return processRequest(AgentOperation.START_BINARY_BACKUP.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> terminate(TerminateRequest request) {
    // Termination goes through the same send-and-return path, so it is asynchronous as well, and
    // this reply does not confirm that anything stopped.
    return processRequest(AgentOperation.TERMINATE.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> verifyRestorePoint(VerifyRestorePointRequest request) {
    return processRequest(AgentOperation.VERIFY_RESTORE_POINT.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> startRestore(final StartRestoreRequest request) {
    return processRequest(AgentOperation.START_BINARY_RESTORE.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> cleanupBackup(CleanupBackupRequest request) {
    return processRequest(AgentOperation.CLEANUP_BACKUP.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> checkClusterStopped(final CheckClusterStoppedRequest request) {
    return processRequest(AgentOperation.CHECK_CLUSTER_STOPPED.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> getBackupInfo(GetBackupInfoRequest request) {
    return processRequest(AgentOperation.GET_BACKUP_INFO.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> verifyBackup(VerifyBackupRequest request) {
    return processRequest(AgentOperation.VERIFY_BACKUP.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> recoverCluster(RecoverClusterRequest request) {
    return processRequest(AgentOperation.RECOVER_CLUSTER.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> createBackupConfigFiles(CreateBackupConfigFilesRequest request) {
    // The method name and the handler address differ here; both names are kept as they stand.
    return processRequest(AgentOperation.CREATE_PGBACKREST_CONFIG_FILES.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> createStreamConfigFile(CreateStreamConfigFileRequest request) {
    return processRequest(AgentOperation.CREATE_STREAM_PGBACKREST_CONFIG_FILE.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> backupConfigFiles(BackupConfigFilesRequest request) {
    return processRequest(AgentOperation.BACKUP_CONFIG_FILES.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> restoreConfigFiles(RestoreConfigFilesRequest request) {
    return processRequest(AgentOperation.RESTORE_CONFIG_FILES.getName(), request, request.getHeaders());
  }

  @Override
  public Future<GetConfigFilesForBackupResponse> getConfigFilesForBackup(Empty request) {
    try {
      String handlerAddress = AgentOperation.GET_CONFIG_FILES_FOR_BACKUP.getName();
      // Empty input is forwarded unchanged, and the whole answer comes from the handler's reply
      // body.
      return vertx.eventBus().request(handlerAddress, request)
              .map(message -> ((GetConfigFilesForBackupResponse) message.body()))
              .otherwise(e -> {
                throw getStatusRuntimeException(e);
              });
    } catch (Exception e) {
      log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
      return Future.failedFuture(getStatusRuntimeException(e));
    }
  }

  @Override
  public Future<Empty> replaceWithDraftBackupConfigFile(ReplaceWithDraftBackupConfigFileRequest request) {
    return processRequest(AgentOperation.REPLACE_WITH_DRAFT_BACKUP_CONFIG_FILE.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> prepareSegmentsDataDirs(PrepareSegmentDataDirsRequest request) {
    return processRequest(AgentOperation.PREPARE_SEGMENTS_DATA_DIRS.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> verifyStorageAccess(VerifyStorageRequest request) {
    return processRequest(AgentOperation.VERIFY_STORAGE_ACCESS.getName(), request, request.getHeaders());
  }

  /**
   * Shares its response type and flow with actualizeRolesForcibly below; only the handler address
   * differs.
   */
  @Override
  public Future<ActualizeRolesResponse> actualizeRoles(Empty request) {
    try {
      String handlerAddress = AgentOperation.ACTUALIZE_ROLES.getName();
      return vertx.eventBus().request(handlerAddress, request)
              .map(message -> ((ActualizeRolesResponse) message.body()))
              .otherwise(e -> {
                throw getStatusRuntimeException(e);
              });
    } catch (Exception e) {
      log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
      return Future.failedFuture(getStatusRuntimeException(e));
    }
  }

  @Override
  public Future<ActualizeRolesResponse> actualizeRolesForcibly(Empty request) {
    try {
      String handlerAddress = AgentOperation.ACTUALIZE_ROLES_FORCIBLY.getName();
      // Same request-reply flow as actualizeRoles, sent to a separate handler address.
      return vertx.eventBus().request(handlerAddress, request)
              .map(message -> ((ActualizeRolesResponse) message.body()))
              .otherwise(e -> {
                throw getStatusRuntimeException(e);
              });
    } catch (Exception e) {
      log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
      return Future.failedFuture(getStatusRuntimeException(e));
    }
  }

  @Override
  public Future<Empty> awaitSegmentReady(AwaitSegmentReadyRequest request) {
    return processRequest(AgentOperation.AWAIT_SEGMENT_READY.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> awaitMirrorSynced(AwaitMirrorSyncedRequest request) {
    return processRequest(AgentOperation.AWAIT_MIRROR_SYNCED.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> awaitDatabaseState(AwaitDatabaseStateRequest request) {
    return processRequest(AgentOperation.AWAIT_DATABASE_STATE.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> awaitDatabaseTimelineId(AwaitDatabaseTimelineIdRequest request) {
    return processRequest(AgentOperation.AWAIT_DATABASE_TIMELINE_ID.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> startLogicalBackup(LogicalBackupRequest request) {
    // Logical backup and restore start the same way as the binary ones: a single event-bus send
    // and an immediate Empty reply.
    return processRequest(AgentOperation.LOGICAL_BACKUP.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> startLogicalRestore(LogicalRestoreRequest request) {
    return processRequest(AgentOperation.LOGICAL_RESTORE.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> recoverSegment(RecoverSegmentRequest request) {
    return processRequest(AgentOperation.RECOVER_SEGMENT.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> copyS3Certificate(CopyS3CertificateRequest request) {
    return processRequest(AgentOperation.COPY_S3_CERTIFICATE.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> deleteLogicalBackup(DeleteLogicalBackupRequest request) {
    return processRequest(AgentOperation.DELETE_LOGICAL_BACKUP.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> saveDDboostPluginConfig(SaveDDboostPluginConfigRequest request) {
    return processRequest(AgentOperation.SAVE_DDBOOST_CONFIG.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> saveS3PluginConfig(SaveS3PluginConfigRequest request) {
    return processRequest(AgentOperation.SAVE_S3_PLUGIN_CONFIG.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> fetchDataForRestore(FetchDataForRestoreRequest request) {
    return processRequest(AgentOperation.FETCH_DATA_FOR_RESTORE.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> restoreTable(RestoreTableRequest request) {
    return processRequest(AgentOperation.RESTORE_TABLE.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> cleanupTempData(CleanupTempDataRequest request) {
    return processRequest(AgentOperation.CLEANUP_TEMP_DATA.getName(), request, request.getHeaders());
  }

  @Override
  public Future<GetDatabasesResponse> getDatabases(Empty request) {
    try {
      String handlerAddress = AgentOperation.GET_DATABASES.getName();
      // Default delivery timeout applies, as for every request-reply method here except
      // getStorageInfo.
      return vertx.eventBus().request(handlerAddress, request)
              .map(message -> ((GetDatabasesResponse) message.body()))
              .otherwise(e -> {
                throw getStatusRuntimeException(e);
              });
    } catch (Exception e) {
      log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
      return Future.failedFuture(getStatusRuntimeException(e));
    }
  }

  @Override
  public Future<GetPgSettingResponse> getPgSetting(GetPgSettingRequest request) {
    try {
      String handlerAddress = AgentOperation.GET_PG_SETTING.getName();
      return vertx.eventBus().request(handlerAddress, request)
              .map(message -> ((GetPgSettingResponse) message.body()))
              .otherwise(e -> {
                throw getStatusRuntimeException(e);
              });
    } catch (Exception e) {
      log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
      return Future.failedFuture(getStatusRuntimeException(e));
    }
  }

  @Override
  public Future<Empty> checkStanzaExists(CheckStanzaExistsRequest request) {
    return processRequest(AgentOperation.CHECK_STANZA_EXISTS.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> downloadAgentFile(FileRequest request) {
    // The reply is Empty, so no file content is carried back in this gRPC response.
    return processRequest(AgentOperation.DOWNLOAD_FILE.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> startPostgresWithStateCheck(StartPostgresRequest request) {
    // Any state check named by the RPC is left to the handler at this address; this method only
    // forwards the request.
    return processRequest(AgentOperation.START_POSTGRES.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> checkTimelineOfClusterAndRepositoryMatch(CheckTimelineMatchRequest request) {
    return processRequest(AgentOperation.CHECK_TIMELINE_OF_CLUSTER_AND_REPOSITORY_MATCH.getName(), request, request.getHeaders());
  }

  @Override
  public Future<Empty> getControlData(GetControlDataRequest request) {
    return processRequest(AgentOperation.GET_CONTROL_DATA.getName(), request, request.getHeaders());
  }

  /**
   * The only request-reply method with a custom send timeout. If the handler gives no reply within
   * that time, Vert.x fails the request and the client receives INTERNAL.
   */
  @Override
  public Future<GetStorageInfoResponse> getStorageInfo(GetStorageInfoRequest request) {
    try {
      String handlerAddress = AgentOperation.GET_STORAGE_INFO.getName();
      // DeliveryOptions.setSendTimeout takes milliseconds, so the configured value is read as
      // milliseconds.
      DeliveryOptions options = new DeliveryOptions()
              .setSendTimeout(grpcProperties.getSyncMethodTimeout());
      // The type argument on request replaces the explicit cast used in the other reply methods,
      // so the body can go straight through Message::body.
      return vertx.eventBus().<GetStorageInfoResponse>request(handlerAddress, request, options)
              .map(io.vertx.core.eventbus.Message::body)
              .otherwise(e -> {
                throw getStatusRuntimeException(e);
              });
    } catch (Exception e) {
      log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
      return Future.failedFuture(getStatusRuntimeException(e));
    }
  }

  @Override
  public Future<ArchiveNotificationResponse> archivePushNotification(ArchiveNotificationRequest request) {
    try {
      String handlerAddress = AgentOperation.ARCHIVE_PUSH_NOTIFICATION.getName();
      // Typed request with the default timeout; the handler's ArchiveNotificationResponse is
      // returned as it came.
      return vertx.eventBus().<ArchiveNotificationResponse>request(handlerAddress, request)
              .map(io.vertx.core.eventbus.Message::body)
              .otherwise(e -> {
                throw getStatusRuntimeException(e);
              });
    } catch (Exception e) {
      log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
      return Future.failedFuture(getStatusRuntimeException(e));
    }
  }

  /**
   * Shared fire-and-forget path for every RPC that answers with Empty. The caller's reply-to
   * address is registered first, so it is already known to the discovery service before the
   * message is sent. The headers are sent as JSON under the HEADERS key, the same form
   * processCachedMessages later passes on from the cache. If registration or JSON conversion
   * throws, nothing is sent and the client gets INTERNAL.
   */
  private Future<Empty> processRequest(String handlerAddress, Message request, Headers headers) {
    try {
      managerDiscoveryService.add(headers.getReplyTo());
      // send does not wait for a handler, so a missing handler or a handler failure after this
      // point is not reported to the gRPC caller.
      vertx.eventBus().send(handlerAddress,
              request,
              new DeliveryOptions()
                      .addHeader(MessageMetadata.HEADERS.getHeader(), ProtoUtil.protobufToJson(headers)));
      // Returned right after the send, before the handler has run.
      return Future.succeededFuture(Empty.newBuilder().build());
    } catch (Exception e) {
      log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
      return Future.failedFuture(getStatusRuntimeException(e));
    }
  }

  /**
   * Converts any throwable into an INTERNAL StatusRuntimeException whose description is the
   * throwable's message, which may be null. The cause is kept on the server side for logging; gRPC
   * does not send causes to the client, so only the status and description reach it.
   */
  private StatusRuntimeException getStatusRuntimeException(Throwable e) {
    return Status.INTERNAL.withDescription(e.getMessage()).withCause(e).asRuntimeException();
  }
}
