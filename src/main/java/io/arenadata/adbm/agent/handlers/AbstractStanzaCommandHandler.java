/*
 * A request is cached first, under its stanza names, and only then are its stanza commands started
 * together, each on a blocking worker through FutureExecutor. CompositeFuture.join waits for every
 * stanza even after one fails, so the request fails only once all commands have finished. Null
 * responses are dropped before HandleResponseUtil checks the results and gathers the commands for
 * the success response. Subclasses supply the stanzas, the per-stanza command and its type, and
 * may override the body.
 */
package io.arenadata.adbm.agent.handlers;

import ADBM.agent.BackupConfigParam;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.response.BaseResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.Json;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Runs one pgBackRest command for every stanza of a request through PgBackRestClient; the body
 * holds the responses. Any failed stanza fails the whole request.
 */
public abstract class AbstractStanzaCommandHandler<T, R extends BaseResponse> extends AbstractServiceHandler<T> {

    /**
     * Runs each blocking execute call off the event loop.
     */
    private final FutureExecutor futureExecutor;

    protected AbstractStanzaCommandHandler(AdbmGrpcResponsePublisher publisher,
                                           FutureExecutor futureExecutor,
                                           CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.futureExecutor = futureExecutor;
    }

    protected abstract List<Stanza> getStanzas(T request);

    /**
     * Runs the command for one stanza; blocking.
     */
    protected abstract R execute(T request, Headers headers, StanzaParam stanzaParam);

    /**
     * Its command name is what HandleResponseUtil checks the stanza responses against.
     */
    protected abstract PgBackRestCommandType getCommandType();

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<T> message, Headers headers) {
        return () -> {
            final T request = message.body();
            // With no stanzas the join succeeds on an empty list and the success body is "[]".
            final List<Stanza> stanzas = getStanzas(request);
            getLogger().debug("Received request for executing {}", request);
            // If caching fails, the compose is skipped and no stanza command runs.
            return cacheIfNeeded(message, headers, getStanzaNames(stanzas))
                    .compose(v -> CompositeFuture.join(stanzas.stream()
                            .map(stanza -> futureExecutor.tryExecuteBlocking(() ->
                                    execute(request, headers, new StanzaParam(stanza.getName(), stanza.getSegmentId()))))
                            .collect(Collectors.toList())))
                    .map(futures -> futures.<R>list().stream().filter(Objects::nonNull).collect(Collectors.toList()))
                    .map(responses -> HandleResponseUtil.processResponsesWithResult(responses, getCommandType().getCommand()))
                    .map(responses -> HandleResponseUtil.buildSuccessGrpcResponseWithCommands(
                            headers,
                            toJsonBody(responses),
                            HandleResponseUtil.getCommands(responses)));
        };
    }

    /**
     * The body of the success response; the responses themselves by default.
     */
    protected String toJsonBody(Collection<R> responses) {
        // Jackson encodes the non-null responses as a JSON array, so an empty collection gives
        // "[]".
        return Json.encode(responses);
    }

    /**
     * Builds the backup config from the headers' timeline id and the parameter's config id and
     * repo hash, with a constant false as the last argument.
     */
    public static PgBackRestBackupConfig getConfig(Headers headers, BackupConfigParam backupConfigParam) {
        return new PgBackRestBackupConfig(headers.getTimelineId(), backupConfigParam.getBackupConfigId(),
                backupConfigParam.getRepoHash(), false);
    }
}
