/*
 * Keeps one Vert.x periodic timer per progress key: START registers a timer and STOP cancels it.
 * On each tick, unless the previous reading is still running, progress() queries every stanza
 * through the info executor. poll() then turns the replies into a response and publishes it. The
 * timers map is the state shared between handle calls; a ConcurrentHashMap keeps each put and
 * remove on it atomic.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.PgBackrestProgressRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractStanzaCommandHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
import io.arenadata.adbm.agent.pgbackrest.executor.impl.GetBackupInfoExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * START polls pgBackRest info --progress-only for the stanzas of a running backup or restore and sends each reading
 * to the manager, as {"type": BACKUP|RESTORE, "progress": [info responses]} under the operation's headers; STOP ends
 * the polling. The request comes from the backup and restore handlers, so its headers are in the body.
 */
@Component
public class PgBackrestProgressServiceHandler implements ServiceHandler<PgBackrestProgressRequest> {

    private static final Logger log = LoggerFactory.getLogger(PgBackrestProgressServiceHandler.class);
    private static final String OPERATION = AgentOperation.PGBACKREST_PROGRESS.getName();
    /**
     * Five seconds between ticks. Vert.x setPeriodic does not fire at once, so the first reading
     * comes one interval after START.
     */
    private static final long PROGRESS_POLL_INTERVAL_MS = 5000;

    private final AdbmGrpcResponsePublisher publisher;
    private final GetBackupInfoExecutor getBackupInfoExecutor;
    private final FutureExecutor futureExecutor;
    /**
     * This instance creates the periodic timers, and cancel calls cancelTimer on the same
     * instance.
     */
    private final Vertx vertx;
    /**
     * Timer ids by type and operation id.
     */
    private final Map<String, Long> timers = new ConcurrentHashMap<>();

    @Autowired
    public PgBackrestProgressServiceHandler(AdbmGrpcResponsePublisher publisher,
                                            GetBackupInfoExecutor getBackupInfoExecutor,
                                            FutureExecutor futureExecutor,
                                            @Qualifier("coreVertx") Vertx vertx) {
        this.publisher = publisher;
        this.getBackupInfoExecutor = getBackupInfoExecutor;
        this.futureExecutor = futureExecutor;
        this.vertx = vertx;
    }

    @Override
    public void handle(Message<PgBackrestProgressRequest> message) {
        final PgBackrestProgressRequest request = message.body();
        // The key joins the type and the operation id, for example BACKUP:42. A backup and a
        // restore of the same operation therefore get separate timers, while a repeated START for
        // the same pair replaces the earlier timer.
        final String key = request.getType() + ":" + request.getHeaders().getOperationId();
        log.debug("Received {} progress request for {}", request.getOperation(), key);
        if (request.getOperation() == PgBackrestProgressRequest.ProgressOperation.START) {
            // A reading still running when the next tick comes is not started twice.
            final AtomicBoolean polling = new AtomicBoolean();
            long timerId = vertx.setPeriodic(PROGRESS_POLL_INTERVAL_MS, id -> {
                // The flag is cleared in onComplete, whether the reading succeeded or failed, so
                // one failed reading does not stop later ticks from polling.
                if (polling.compareAndSet(false, true)) {
                    poll(request).onComplete(ar -> polling.set(false));
                }
            });
            // put returns the timer already stored under the key, and that timer is cancelled. A
            // second START therefore never leaves two timers polling the same key.
            cancel(timers.put(key, timerId));
        } else {
            // Any operation other than START stops polling. Removing an absent key returns null,
            // which cancel ignores, so a STOP without a START, or a repeated STOP, does nothing.
            cancel(timers.remove(key));
        }
    }

    private void cancel(Long timerId) {
        if (timerId != null) {
            vertx.cancelTimer(timerId);
        }
    }

    /**
     * A reading in which a stanza failed is logged and not sent.
     */
    private Future<Void> poll(PgBackrestProgressRequest request) {
        // Each response is serialised with JsonObject.mapFrom into the progress array, and the
        // command list is drawn from the same responses. A failure at any stage, including
        // publishing, reaches onFailure and is logged. The returned future stays failed, and its
        // completion is what clears the polling flag.
        return progress(request)
                .map(resps -> HandleResponseUtil.processResponsesWithResult(resps, PgBackRestCommandType.GET_BACKUP_INFO.getCommand()))
                .map(responses -> HandleResponseUtil.buildSuccessGrpcResponseWithCommands(
                        request.getHeaders(),
                        new JsonObject()
                                .put("type", request.getType().name())
                                .put("progress", new JsonArray(responses.stream().map(JsonObject::mapFrom).collect(Collectors.toList())))
                                .encode(),
                        HandleResponseUtil.getCommands(responses)))
                .compose(publisher::publish)
                .onFailure(error -> log.error("Failed to send {} progress of operation {}: {}", request.getType(),
                        request.getHeaders().getOperationId(), error.getMessage()));
    }

    private Future<List<GetBackupInfoResponse>> progress(PgBackrestProgressRequest request) {
        // join waits for every stanza's reading, even after one fails, and then fails if any did.
        // On success, null results are dropped, so the list can be shorter than the stanza list.
        return CompositeFuture.join(request.getStanzaList()
                .stream()
                .map(stanza -> {
                    // The config comes from AbstractStanzaCommandHandler's static helper because
                    // this class implements ServiceHandler directly and does not extend that base
                    // class. The set is null and the last flag is true.
                    final GetBackupInfoRequest infoRequest = new GetBackupInfoRequest(
                            request.getHeaders().getOperationId(),
                            OPERATION,
                            AbstractStanzaCommandHandler.getConfig(request.getHeaders(), request.getBackupConfigParam()),
                            new StanzaParam(stanza.getName(), stanza.getSegmentId()),
                            null,
                            true);
                    // Each stanza's call is handed to tryExecuteBlocking, so the timer callback
                    // returns at once with futures rather than waiting on the info executor.
                    return futureExecutor.tryExecuteBlocking(() -> getBackupInfoExecutor.execute(infoRequest, GetBackupInfoResponse::new));
                })
                .collect(Collectors.toList()))
                .map(futureList -> futureList.<GetBackupInfoResponse>list()
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.PGBACKREST_PROGRESS;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
