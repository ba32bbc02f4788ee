/*
 * Handles the normal role refresh request. It detects the host's current roles with getRoles,
 * writes them into the application's instance metadata, and replies with the role names or a 500
 * failure. It matches the forced variant except for the role source and the operation key
 * ACTUALIZE_ROLES.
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
public class ActualizeRolesHandler implements ServiceHandler<Empty> {
    private static final Logger log = LoggerFactory.getLogger(ActualizeRolesHandler.class);

    private final FutureExecutor futureExecutor;
    private final HostRoleDetectionService hostRoleDetectionService;
    private final ApplicationInfoManager applicationInfoManager;

    public ActualizeRolesHandler(final FutureExecutor futureExecutor,
                                 final HostRoleDetectionService hostRoleDetectionService,
                                 final ApplicationInfoManager applicationInfoManager) {
        this.futureExecutor = futureExecutor;
        this.hostRoleDetectionService = hostRoleDetectionService;
        this.applicationInfoManager = applicationInfoManager;
    }

    @Override
    public void handle(Message<Empty> emptyRequest) {
        // Detection and registration both run inside tryExecuteBlocking. The reply or failure is
        // sent only after that future completes, so the sender waits for both steps.
        this.actualizeAgentRoles()
            .onSuccess(agentRoles -> {
                // An empty role set produces a reply with no roles rather than a failure.
                ActualizeRolesResponse message = ActualizeRolesResponse.newBuilder()
                        .addAllRoles(agentRoles.stream().map(Enum::name).collect(Collectors.toSet()))
                        .build();
                emptyRequest.reply(message);
            })
            .onFailure(error -> {
                log.error(error.getMessage(), error);
                // The status code is SC_INTERNAL_SERVER_ERROR whatever the cause, and the text is
                // the root cause message from commons-lang ExceptionUtils.
                emptyRequest.fail(HttpStatus.SC_INTERNAL_SERVER_ERROR, ExceptionUtils.getRootCauseMessage(error));
            });
    }

    private Future<Set<AgentRole>> actualizeAgentRoles() {
        return futureExecutor.tryExecuteBlocking(() -> {
            Map<String, String> metadata = applicationInfoManager.getInfo().getMetadata();
            Set<AgentRole> agentRoles = hostRoleDetectionService.getRoles();
            // The SERVER_ROLES entry is overwritten on each successful call, so it holds the
            // latest detected roles, joined as "A, B" for roles A and B.
            metadata.put(InstanceMetadataType.SERVER_ROLES.getValue(), agentRoles.stream().map(Enum::name).collect(Collectors.joining(", ")));
            applicationInfoManager.registerAppMetadata(metadata);
            log.info("Actualized agent roles. Actual roles: {}", agentRoles);
            return agentRoles;
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.ACTUALIZE_ROLES;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
