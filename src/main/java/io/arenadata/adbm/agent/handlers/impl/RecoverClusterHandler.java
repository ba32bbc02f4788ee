/*
 * Runs cluster recovery as one chain of futures: caching with no stanza names, then a
 * mirror-presence check, then recover(). Each step starts only after the previous one succeeds,
 * and the first failure fails the whole request. The SQL and bash executors are injected as
 * concrete types instead of being looked up by type. The success response lists either the two
 * commands that ran or, when there are no mirrors, the empty-command message.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.agent.EmptyRequest;
import ADBM.agent.RecoverClusterRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.CheckSegmentStatusService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.service.operation.impl.SqlCommandExecutor;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles RECOVER_CLUSTER on the master: once every primary answers, waits out the FTS grace
 * period, asks FTS for a probe so the down mirrors are marked, rebuilds them with gprecoverseg and
 * checks that they answer as mirrors. A cluster without mirrors has nothing to recover.
 */
@Component
public class RecoverClusterHandler extends AbstractServiceHandler<RecoverClusterRequest> {

    private static final Logger log = LoggerFactory.getLogger(RecoverClusterHandler.class);

    private final CheckSegmentStatusService checkSegmentStatusService;
    private final SqlCommandExecutor sqlCommandExecutor;
    private final BashCommandExecutor bashCommandExecutor;

    public RecoverClusterHandler(final AdbmGrpcResponsePublisher publisher,
                                 final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                 final CheckSegmentStatusService checkSegmentStatusService,
                                 final SqlCommandExecutor sqlCommandExecutor,
                                 final BashCommandExecutor bashCommandExecutor) {
        super(publisher, cacheMessageService);
        this.checkSegmentStatusService = checkSegmentStatusService;
        this.sqlCommandExecutor = sqlCommandExecutor;
        this.bashCommandExecutor = bashCommandExecutor;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(final Message<RecoverClusterRequest> message, final Headers headers) {
        return () -> {
            log.debug("Received recover cluster request: {}", message.body());
            // The segment status service takes an EmptyRequest, so one carrying only the headers
            // is built up front and reused by every check in recover().
            EmptyRequest request = EmptyRequest.newBuilder().setHeaders(headers).build();
            // The empty set means no stanza names are cached with this message.
            return cacheIfNeeded(message, headers, Collections.emptySet())
                    .compose(v -> checkSegmentStatusService.isMirrorPresent())
                    .compose(mirrorPresent -> mirrorPresent
                            ? recover(request)
                            : Future.succeededFuture(HandleResponseUtil.buildSuccessGrpcResponse(headers,
                                    AwaitMirrorSyncedRequestHandler.EMPTY_COMMAND_MESSAGE)));
        };
    }

    private Future<AdbmGrpcResponse> recover(EmptyRequest request) {
        // checkStatus gates everything after it: if it fails, no wait, probe or recovery takes
        // place.
        return checkSegmentStatusService.checkStatus(request)
                .compose(v -> checkSegmentStatusService.startWait(request))
                .compose(v -> sqlCommandExecutor.execute(CommandRequest.newBuilder()
                        .setHeaders(request.getHeaders())
                        .setType(CommandType.SQL)
                        .addCommand(AgentCommands.GP_REQUEST_FTS_PROBE_FUNCTION)
                        .build()))
                .compose(v -> bashCommandExecutor.execute(AgentCommands.GP_RECOVER_SEG_COMMAND))
                .compose(v -> checkSegmentStatusService.checkMirrorStatus(request))
                .map(v -> HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(),
                        List.of(AgentCommands.GP_REQUEST_FTS_PROBE_FUNCTION, AgentCommands.GP_RECOVER_SEG_COMMAND)));
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.RECOVER_CLUSTER;
    }
}
