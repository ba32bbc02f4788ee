/*
 * Handles the forced role refresh request. It works out the host's roles with
 * getRolesBeforeForceRestore, publishes them in the application's instance metadata, and replies
 * with the role names. The work runs through FutureExecutor.tryExecuteBlocking, and handle turns
 * the resulting future into either a reply or a failure of the message.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.ActualizeRolesResponse;

import com.google.protobuf.Empty;
import com.netflix.appinfo.ApplicationInfoManager;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.role.HostRoleDetectionService;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.arenadata.adbm.common.model.role.AgentRole;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ActualizeRolesForciblyHandler implements ServiceHandler<Empty> {
    private static final Logger log = LoggerFactory.getLogger(ActualizeRolesForciblyHandler.class);

    private final FutureExecutor futureExecutor;
    private final HostRoleDetectionService hostRoleDetectionService;
    private final ApplicationInfoManager applicationInfoManager;

    public ActualizeRolesForciblyHandler(final FutureExecutor futureExecutor,
                                         final HostRoleDetectionService hostRoleDetectionService,
                                         final ApplicationInfoManager applicationInfoManager) {
        this.futureExecutor = futureExecutor;
        this.hostRoleDetectionService = hostRoleDetectionService;
        this.applicationInfoManager = applicationInfoManager;
    }

    @Override
    public void handle(Message<Empty> emptyRequest) {
        this.actualizeAgentRolesForcibly()
                .onSuccess(agentRoles -> {
                    // Role names come from Enum.name() and are collected into a set. The reply
                    // therefore carries the same roles as the metadata value, but as separate
                    // entries with no guaranteed order.
                    ActualizeRolesResponse message = ActualizeRolesResponse.newBuilder()
                            .addAllRoles(agentRoles.stream().map(Enum::name).collect(Collectors.toSet()))
                            .build();
                    emptyRequest.reply(message);
                })
                .onFailure(error -> {
                    log.error(error.getMessage(), error);
                    // Any failure reaches the sender as status 500 with the root cause message.
                    // The full error and its stack trace stay in the log.
                    emptyRequest.fail(HttpStatus.SC_INTERNAL_SERVER_ERROR, ExceptionUtils.getRootCauseMessage(error));
                });
    }

    private Future<Set<AgentRole>> actualizeAgentRolesForcibly() {
        return futureExecutor.tryExecuteBlocking(() -> {
            // The map returned here is updated with put and then handed to registerAppMetadata.
            // Any other entries it already holds are registered again along with the roles.
            Map<String, String> metadata = applicationInfoManager.getInfo().getMetadata();
            Set<AgentRole> agentRoles = hostRoleDetectionService.getRolesBeforeForceRestore();
            // Roles are joined with a comma and a space: two roles A and B give "A, B", and an
            // empty role set stores an empty string under the SERVER_ROLES key.
            metadata.put(InstanceMetadataType.SERVER_ROLES.getValue(), agentRoles.stream().map(Enum::name).collect(Collectors.joining(", ")));
            applicationInfoManager.registerAppMetadata(metadata);
            log.info("Forcibly actualized agent roles. Actual roles: {}", agentRoles);
            return agentRoles;
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.ACTUALIZE_ROLES_FORCIBLY;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
