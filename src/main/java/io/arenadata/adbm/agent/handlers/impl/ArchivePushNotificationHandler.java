/*
 * Receives archive push notifications from the event bus and logs each one. For a failed
 * notification it reports an ArchiveFailure cluster issue to the manager through the cluster issue
 * publisher. The sender gets a success reply with the text received whether or not the
 * notification itself reports success.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.ArchiveNotificationRequest;
import ADBM.agent.ArchiveNotificationResponse;
import ADBM.common.ClusterIssueRequest;
import ADBM.common.ClusterIssueType;

import io.arenadata.adbm.agent.configuration.properties.AgentProperties;
import io.arenadata.adbm.agent.grpc.AdbmGrpcClusterIssueRequestPublisher;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.eventbus.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.stereotype.Service;

@Service
public class ArchivePushNotificationHandler implements ServiceHandler<ArchiveNotificationRequest> {

    private static final Logger log = LoggerFactory.getLogger(ArchivePushNotificationHandler.class);
    /**
     * Metadata key whose value is copied into the issue's archive command field. When the
     * notification has no such entry, an empty string is sent.
     */
    protected static final String ARCHIVE_COMMAND_KEY = "archive_command";
    protected static final String RECEIVED = "received";

    private final AdbmGrpcClusterIssueRequestPublisher adbmGrpcClusterIssueRequestPublisher;
    private final AgentProperties agentProperties;


    public ArchivePushNotificationHandler(final AdbmGrpcClusterIssueRequestPublisher adbmGrpcClusterIssueRequestPublisher,
                                          final AgentProperties agentProperties) {
        this.adbmGrpcClusterIssueRequestPublisher = adbmGrpcClusterIssueRequestPublisher;
        this.agentProperties = agentProperties;
    }

    @Override
    public void handle(Message<ArchiveNotificationRequest> event) {
        ArchiveNotificationRequest archiveNotification = event.body();
        // Successful notifications are logged at DEBUG and failed ones at WARN, both as JSON of
        // the whole request.
        log.atLevel(archiveNotification.getSuccess() ? Level.DEBUG : Level.WARN)
                .log("Received archive notification {}", ProtoUtil.protobufToJson(archiveNotification));

        if (!archiveNotification.getSuccess()) {
            // The issue carries the configured cluster GUID, the notification's error code as its
            // reason and the current epoch milliseconds as its failure time. The future returned
            // by publish is not awaited, so a failure to publish does not change the reply below.
            adbmGrpcClusterIssueRequestPublisher.publish(ClusterIssueRequest.newBuilder()
                    .setClusterGuid(agentProperties.getClusterGuid())
                    .setReason(archiveNotification.getErrorCode())
                    .setFailureTime(System.currentTimeMillis())
                    .setType(ClusterIssueType.ArchiveFailure)
                    .setArchiveCommand(archiveNotification.getMetadataOrDefault(ARCHIVE_COMMAND_KEY, ""))
                    .build());
        }

        event.reply(ArchiveNotificationResponse.newBuilder()
                .setSuccess(true)
                .setMessage(RECEIVED)
                .build());
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.ARCHIVE_PUSH_NOTIFICATION;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
