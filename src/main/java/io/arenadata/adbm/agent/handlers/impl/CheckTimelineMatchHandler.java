/*
 * Compares, for each stanza of the request, two timelines. One is the timeline in pg_controldata
 * of the stanza's data directory. The other is the timeline of the newest archived WAL that
 * pgBackRest info reports. getExecutableFunction starts one getTimelines chain per stanza; each
 * chain runs the shell command and then the blocking info call. Future.join waits for all chains,
 * and buildResponse merges their results and command lists into one response. A failed chain fails
 * the whole request. Chains that complete with differing timelines produce a failed response that
 * still carries every result.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CheckTimelineMatchRequest;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AbstractStanzaCommandHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles CHECK_TIMELINE_OF_CLUSTER_AND_REPOSITORY_MATCH: per stanza, compares the timeline of the latest checkpoint
 * of its data directory with the timeline of the newest WAL archived in the repository; any mismatch fails the
 * response.
 */
@Component
public class CheckTimelineMatchHandler extends AbstractServiceHandler<CheckTimelineMatchRequest> {

    private static final Logger log = LoggerFactory.getLogger(CheckTimelineMatchHandler.class);
    private static final String OPERATION = AgentOperation.CHECK_TIMELINE_OF_CLUSTER_AND_REPOSITORY_MATCH.getName();
    /**
     * A WAL file name starts with the timeline as eight hex digits, followed by the log and
     * segment numbers.
     */
    private static final int WAL_TIMELINE_LENGTH = 8;
    private final BashCommandExecutor bashCommandExecutor;
    private final PgBackRestClient pgBackRestClient;
    private final FutureExecutor futureExecutor;

    public CheckTimelineMatchHandler(AdbmGrpcResponsePublisher publisher,
                                     CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                     BashCommandExecutor bashCommandExecutor,
                                     PgBackRestClient pgBackRestClient,
                                     FutureExecutor futureExecutor) {
        super(publisher, cacheMessageService);
        this.bashCommandExecutor = bashCommandExecutor;
        this.pgBackRestClient = pgBackRestClient;
        this.futureExecutor = futureExecutor;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<CheckTimelineMatchRequest> message, Headers headers) {
        return () -> {
            CheckTimelineMatchRequest request = message.body();
            log.debug("Received request for executing {}", request);
            List<Future<StanzaTimeline>> futures = request.getStanzaList().stream()
                    .map(stanza -> getTimelines(request, stanza))
                    .collect(Collectors.toList());
            // join waits for every chain to finish even after one fails, then fails if any did.
            // map runs only when all succeeded, so every result() here is set. An empty stanza
            // list joins at once and ends as a success with body [].
            return Future.join(futures)
                    .map(v -> buildResponse(headers, futures.stream().map(Future::result).collect(Collectors.toList())));
        };
    }

    private Future<StanzaTimeline> getTimelines(CheckTimelineMatchRequest request, Stanza stanza) {
        String timelineCommand = AgentCommands.GET_TIMELINE_COMMAND_TEMPLATE.formatted(stanza.getDataPath());
        GetBackupInfoRequest infoRequest = new GetBackupInfoRequest(
                request.getHeaders().getOperationId(),
                OPERATION,
                AbstractStanzaCommandHandler.getConfig(request.getHeaders(), request.getBackupConfigParam()),
                new StanzaParam(stanza.getName(), stanza.getSegmentId()),
                null,
                false);
        // The pgBackRest call starts only after the shell command succeeds. It runs through the
        // blocking executor, since pgBackRestClient.info returns its response directly rather than
        // as a future.
        return bashCommandExecutor.execute(timelineCommand)
                .compose(clusterTimeline -> futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.info(infoRequest))
                        .map(infoResponse -> {
                            // The info response is checked against the GET_BACKUP_INFO command
                            // name before its output is parsed. This check comes before the
                            // blank-timeline check, so the info call runs even when pg_controldata
                            // gave no timeline.
                            HandleResponseUtil.processResponsesWithResult(List.of(infoResponse),
                                    PgBackRestCommandType.GET_BACKUP_INFO.getCommand());
                            if (clusterTimeline.isBlank()) {
                                throw new IllegalStateException("No timeline in pg_controldata of " + stanza.getDataPath());
                            }
                            return new StanzaTimeline(new JsonObject()
                                    .put("stanza", stanza.getName())
                                    .put("segmentId", stanza.getSegmentId())
                                    .put("clusterTimeline", Integer.parseInt(clusterTimeline))
                                    .put("repositoryTimeline", getRepositoryTimeline(stanza.getName(), infoResponse.getOutput())),
                                    List.of(timelineCommand, infoResponse.getCommand()));
                        }));
    }

    /**
     * The timeline is the first eight hex digits of the newest WAL archived for the stanza's current database.
     */
    private static int getRepositoryTimeline(String stanza, String infoOutput) {
        // The info output is a JSON array whose entry for the requested stanza is read at index 0.
        // Its archive list is taken in the order given, and the last entry is used.
        JsonObject stanzaInfo = new JsonArray(infoOutput).getJsonObject(0);
        JsonArray archives = stanzaInfo.getJsonArray("archive");
        String maxWal = archives.isEmpty() ? null : archives.getJsonObject(archives.size() - 1).getString("max");
        if (maxWal == null) {
            // A repository with no archive entry, or with an entry lacking max, fails with the
            // stanza's status message from the same info output.
            throw new IllegalStateException("No archived WAL in the repository for stanza %s: %s"
                    .formatted(stanza, stanzaInfo.getJsonObject("status").getString("message")));
        }
        // Example: max "000000030000000200000041" gives the substring "00000003" and timeline 3; a
        // name starting "0000000A" would give 10.
        return Integer.parseInt(maxWal.substring(0, WAL_TIMELINE_LENGTH), 16);
    }

    private static AdbmGrpcResponse buildResponse(Headers headers, List<StanzaTimeline> timelines) {
        // Commands keep stanza order and, within each stanza, the shell command comes before the
        // info command.
        List<String> commands = timelines.stream()
                .flatMap(timeline -> timeline.commands().stream())
                .collect(Collectors.toList());
        JsonArray results = new JsonArray(timelines.stream().map(StanzaTimeline::result).collect(Collectors.toList()));
        String mismatches = timelines.stream()
                .map(StanzaTimeline::result)
                .filter(result -> !result.getInteger("clusterTimeline").equals(result.getInteger("repositoryTimeline")))
                .map(result -> "stanza %s: cluster timeline %d, repository timeline %d".formatted(result.getString("stanza"),
                        result.getInteger("clusterTimeline"), result.getInteger("repositoryTimeline")))
                .collect(Collectors.joining("; "));
        if (!mismatches.isEmpty()) {
            // A mismatch still yields a succeeding future. The failure is carried inside the gRPC
            // response along with the full results and commands.
            return HandleResponseUtil.buildFailedGrpcResponse(headers, results.encode(),
                    new IllegalStateException("Timelines of cluster and repository do not match: " + mismatches), commands);
        }
        return HandleResponseUtil.buildSuccessGrpcResponse(headers, results.encode(), commands);
    }

    /**
     * Pairs one stanza's JSON result with the commands run to obtain it, so buildResponse can
     * report both.
     */
    private record StanzaTimeline(JsonObject result, List<String> commands) {
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.CHECK_TIMELINE_OF_CLUSTER_AND_REPOSITORY_MATCH;
    }
}
