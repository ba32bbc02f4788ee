/*
 * Reads pg_control data for a data directory with a shell command and returns it as JSON inside a
 * gRPC response. Before running the command it calls the base class's cacheIfNeeded with a single
 * key, built from a fixed prefix and the first segment id in the headers. The command runs only
 * after that future succeeds. Its output is parsed by ControlData.parseControlData and then
 * encoded with Json. Exceptions thrown while preparing the request fail the promise instead of
 * escaping the supplier.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.GetControlDataRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.ControlData;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.Json;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GetControlDataRequestHandler extends AbstractServiceHandler<GetControlDataRequest> {

    private static final Logger log = LoggerFactory.getLogger(GetControlDataRequestHandler.class);

    /**
     * Prefix of the cache key; for example, a first segment id of 3 gives the key fakeStanza3.
     */
    private static final String FAKE_STANZA = "fakeStanza";

    private final BashCommandExecutor bashCommandExecutor;

    public GetControlDataRequestHandler(final AdbmGrpcResponsePublisher publisher,
                                        final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                        final BashCommandExecutor bashCommandExecutor) {
        super(publisher, cacheMessageService);
        this.bashCommandExecutor = bashCommandExecutor;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<GetControlDataRequest> message, Headers headers) {
        // Wrapping in Future.future defers all the work until the supplier is invoked and gives
        // the catch block a promise to fail.
        return () -> Future.future(promise -> {
            try {
                GetControlDataRequest request = message.body();
                log.debug("Received get control data request: {}", message.body());
                // The data directory is shell-quoted before it is placed into the control-data
                // command template.
                String command = AgentCommands.GET_PG_CONTROL_DATA_COMMAND_TEMPLATE.formatted(shellQuote(request.getDataDir()));
                // If the headers carry no segment ids, getSegmentIds(0) throws an index error,
                // which the catch below turns into a failed promise.
                final Set<String> cacheKeys = Set.of(FAKE_STANZA + request.getHeaders().getSegmentIds(0)); // cache key from a fake stanza name and the first segment id
                cacheIfNeeded(message, headers, cacheKeys)
                        .compose(v -> bashCommandExecutor.execute(command))
                        .map(result -> HandleResponseUtil.buildSuccessGrpcResponse(headers, Json.encode(ControlData.parseControlData(result)), List.of(command)))
                        .onComplete(promise);
            } catch (Exception e) {
                log.error("Failed to start request: {}: {}", headers, e.getMessage());
                promise.fail(e);
            }
        });
    }

    /**
     * Wraps the value in single quotes, with each embedded ' written as '\'', so the path stays
     * one literal shell word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_CONTROL_DATA;
    }
}
