/*
 * Stops pgBackRest work on this agent in one of three ways chosen in execute. With the kill flag
 * set, every tracked pgBackRest process is killed. On GP7, only start-backup processes whose
 * stanza is in the request are killed. Both kill paths run killProcess over a parallel stream and
 * fold the per-process outcomes through processKillResults into a message plus kill commands.
 * Otherwise three steps run in strict order: pgBackRest stop for each stanza, then resume backup
 * for each stanza, then pg_stop_backup through psql on each stanza's port. Killed process objects
 * are marked as terminating, and that flag is visible to every other holder of the same process
 * object.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.agent.Stanza;
import ADBM.agent.TerminateRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.ResumeBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.ResumeBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.TerminateResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessProvider;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessService;
import io.arenadata.adbm.agent.service.operation.TerminateService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.agent.utils.ProcessUtil;
import io.arenadata.adbm.common.model.response.AgentResponseWithMessage;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Lombok adds the logger and a constructor for all final fields, so every collaborator below is
 * injected through that constructor.
 */
@Slf4j
@Component("terminateService")
@RequiredArgsConstructor
public class TerminateServiceImpl implements TerminateService {

    /**
     * Joins the per-process success or error messages into one string.
     */
    private static final String MESSAGE_DELIMITER = ",";
    private static final String NO_RUNNING_PROCESS_ERROR_MESSAGE_TEMPLATE = "There is no running process for key: %s";

    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;
    private final PgBackRestProcessProvider pgBackRestProcessProvider;
    private final PgBackRestProcessService processService;
    private final BashCommandExecutor commandExecutor;
    private final CompatibilityProperties compatibilityProperties;

    @Override
    public Future<AdbmGrpcResponse> execute(TerminateRequest request) {
        // Kill takes priority: when it is set, the GP7 check is never reached.
        if (request.getKill()) {
            return terminatePgBackRestProcesses()
                    .map(this::processKillResults)
                    .map(killedProcessesResult -> getSuccessGrpcResponse(request, killedProcessesResult));
        } else if (compatibilityProperties.isGp7()) {
            return terminateBackupPgBackRestProcesses(request)
                    .map(this::processKillResults)
                    .map(killedProcessesResult -> getSuccessGrpcResponse(request, killedProcessesResult));
        } else {
            // Each compose starts the next step only after the previous one succeeded. A failed
            // stop therefore skips resume and pg_stop_backup. The processed stop responses are not
            // passed on; resume is built from the request again.
            return stop(request)
                    .map(resps -> HandleResponseUtil.processResponsesWithResult(resps, PgBackRestCommandType.TERMINATE.getCommand()))
                    .compose(responses -> start(request))
                    .map(resps -> HandleResponseUtil.processResponsesWithResult(resps, PgBackRestCommandType.RESUME_BACKUP.getCommand()))
                    .compose(responses -> stopBackup(request, responses))
                    .map(responses -> HandleResponseUtil.getSuccessGrpcResponseWithMessage(request.getHeaders(), responses));
        }
    }

    private Future<List<ProcessKillResult>> terminateBackupPgBackRestProcesses(TerminateRequest request) {
        return futureExecutor.tryExecuteBlocking(() -> {
            // The stanza-name list is rebuilt for each process. If nothing matches, the empty list
            // reaches processKillResults and produces the "No pgbackrest process to kill" result
            // rather than an error.
            List<PgBackRestProcess> backupProcesses = pgBackRestProcessProvider.getAll().stream()
                    .filter(process -> PgBackRestCommandType.START_BACKUP.equals(process.getCommandType()))
                    .filter(process -> request.getStanzaList().stream()
                            .map(Stanza::getName)
                            .toList()
                            .contains(process.getStanza()))
                    .toList();
            return backupProcesses.parallelStream()
                    .map(this::killProcess)
                    .collect(Collectors.toList());
        });
    }

    private Future<List<ProcessKillResult>> terminatePgBackRestProcesses() {
        return futureExecutor.tryExecuteBlocking(() -> {
            // The provider's processes are copied into a list before any are killed, so the kill
            // pass works over a fixed set of processes.
            List<PgBackRestProcess> pgBackRestProcesses = new ArrayList<>(pgBackRestProcessProvider.getAll());
            if (pgBackRestProcesses.isEmpty()) {
                // Unlike the GP7 path, having no processes fails the future here instead of
                // returning an empty result.
                throw new IllegalStateException("There are no running pgBackRest processes");
            }

            // killProcess runs concurrently for each process; it turns every failure into a result
            // object, so one failing kill does not abort the others.
            return pgBackRestProcesses.parallelStream()
                    .map(this::killProcess)
                    .collect(Collectors.toList());
        });
    }

    /**
     * An empty input gives a fixed message. If any kill succeeded, the result is a success and the
     * failures' errors are dropped. For example, with 3 processes where 1 was killed and 2 were
     * already finished, only the single success message is returned. Only when all kills fail is
     * an exception thrown, listing every error.
     */
    private ProcessKillSuccessResults processKillResults(List<ProcessKillResult> killResults) {
        if (killResults.isEmpty()) {
            return new ProcessKillSuccessResults("No pgbackrest process to kill", List.of());
        }

        boolean isAllProcessKillResultsFails = killResults.stream()
                .noneMatch(ProcessKillResult::isSuccess);
        if (!isAllProcessKillResultsFails) {
            return new ProcessKillSuccessResults(
                    killResults.stream()
                            .filter(ProcessKillResult::isSuccess)
                            .map(ProcessKillResult::getSuccessMessage)
                            .collect(Collectors.joining(MESSAGE_DELIMITER)),
                    killResults.stream().map(ProcessKillResult::getKillCommand).filter(Objects::nonNull).collect(Collectors.toList())
            );
        }

        String responsesErrorMessage = killResults.stream()
                .filter(r -> !r.isSuccess())
                .map(ProcessKillResult::getErrorMessage)
                .collect(Collectors.joining(MESSAGE_DELIMITER));

        throw new IllegalStateException("Processing terminate request errors:\n" + responsesErrorMessage);
    }

    /**
     * Wraps the joined kill message, prefixed for the reader, in an AgentResponseWithMessage with
     * an empty list. The kill commands are passed alongside it.
     */
    private AdbmGrpcResponse getSuccessGrpcResponse(TerminateRequest request,
                                                    ProcessKillSuccessResults killedProcessesResult) {
        return HandleResponseUtil.buildSuccessGrpcResponse(
                request.getHeaders(),
                JsonObject.mapFrom(new AgentResponseWithMessage(
                        "Killed pgBackRest processes: " + killedProcessesResult.getMessage(),
                        Collections.emptyList())).encode(),
                killedProcessesResult.getKillCommands()
        );
    }

    /**
     * A process already reported as finished is not killed and counts as a failure. Any exception,
     * including one rethrown from killPgBackRestProcess, is logged and turned into a failure
     * result instead of propagating.
     */
    private ProcessKillResult killProcess(PgBackRestProcess process) {
        final String processKey = ProcessUtil.getProcessKey(process);
        try {
            if (!processService.isProcessFinished(process)) {
                return killPgBackRestProcess(process, processKey);
            } else {
                return ProcessKillResult.builder()
                        .isSuccess(false)
                        .errorMessage(String.format(NO_RUNNING_PROCESS_ERROR_MESSAGE_TEMPLATE, processKey))
                        .build();
            }
        } catch (Exception e) {
            String errMsg = "Error in killing pgBackRest process for key: " + processKey;
            log.error(errMsg, e);
            return ProcessKillResult.builder()
                    .isSuccess(false)
                    .errorMessage(errMsg)
                    .build();
        }
    }

    /**
     * The terminating flag is set only after killProcess returned a command. An error whose
     * message contains "No such process" is treated like an already finished process. Any other
     * error is rethrown to killProcess.
     */
    private ProcessKillResult killPgBackRestProcess(PgBackRestProcess process, String processKey) throws Exception {
        try {
            String killCommand = processService.killProcess(process);
            process.setTerminating(true);
            return ProcessKillResult.builder()
                    .isSuccess(true)
                    .successMessage(String.format("Process killed successfully for key: %s", processKey))
                    .killCommand(killCommand)
                    .build();
        } catch (Exception e) {
            if (e.getMessage().contains("No such process")) {
                return ProcessKillResult.builder()
                        .isSuccess(false)
                        .errorMessage(String.format(NO_RUNNING_PROCESS_ERROR_MESSAGE_TEMPLATE, processKey))
                        .build();
            } else {
                throw e;
            }
        }
    }

    /**
     * Only isSuccess is final; the message and command fields stay null unless set through the
     * builder.
     */
    @Getter
    @Builder
    private static final class ProcessKillResult {
        private final boolean isSuccess;
        private String errorMessage;
        private String successMessage;
        private String killCommand;
    }

    @Data
    private static final class ProcessKillSuccessResults {
        private final String message;
        private final List<String> killCommands;
    }

    /**
     * Builds one terminate DTO per stanza with the request's force flag and the same backup
     * config. Stanzas are stopped concurrently, and the step fails only after all of them have
     * finished.
     */
    private Future<List<TerminateResponse>> stop(TerminateRequest request) {
        return CompositeFuture.join(request.getStanzaList()
                .stream()
                .map(stanza -> {
                    io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest terminateRequest =
                            new io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest(
                                    request.getHeaders().getOperationId(),
                                    OPERATION,
                                    new PgBackRestBackupConfig(
                                            request.getHeaders().getTimelineId(),
                                            request.getBackupConfigParam().getBackupConfigId(),
                                            request.getBackupConfigParam().getRepoHash(),
                                            false),
                                    new StanzaParam(stanza.getName(), stanza.getSegmentId()),
                                    request.getForce());
                    return stop(terminateRequest);
                })
                .collect(Collectors.toList()))
                .map(futureList -> futureList.<TerminateResponse>list()
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }

    /**
     * Sends a resume-backup request for every stanza with the same backup config as the stop step;
     * null responses are dropped.
     */
    private Future<List<ResumeBackupResponse>> start(TerminateRequest request) {
        return CompositeFuture.join(request.getStanzaList()
                .stream()
                .map(stanza -> start(
                        new ResumeBackupRequest(
                                request.getHeaders().getOperationId(),
                                OPERATION,
                                new PgBackRestBackupConfig(
                                        request.getHeaders().getTimelineId(),
                                        request.getBackupConfigParam().getBackupConfigId(),
                                        request.getBackupConfigParam().getRepoHash(),
                                        false),
                                new StanzaParam(stanza.getName(), stanza.getSegmentId()))))
                .collect(Collectors.toList()))
                .map(futureList -> futureList.<ResumeBackupResponse>list()
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }

    // Calls pg_stop_backup on every stanza's port; failures are only logged
    private Future<Collection<ResumeBackupResponse>> stopBackup(TerminateRequest request, Collection<ResumeBackupResponse> responses) {
        // The stop-backup futures never fail, so this join always succeeds, and it passes the
        // resume responses through unchanged.
        return CompositeFuture.join(request.getStanzaList()
                .stream()
                .map(stanza -> stopBackup(stanza.getPort()))
                .collect(Collectors.toList()))
                .map(compositeFuture -> responses);
    }

    /**
     * The psql session is opened with gp_session_role=utility, so the query runs directly on the
     * segment listening on that port.
     */
    private Future<Void> stopBackup(int port) {
        return Future.future(promise -> commandExecutor.execute(
                        CommandRequest.newBuilder()
                                .addCommand(String.format(
                                        "PGOPTIONS=\"-c gp_session_role=utility\" psql -d postgres -p %d -c 'select pg_stop_backup();'",
                                        port))
                                .setType(CommandType.BASH)
                                .build()
                )
                .onSuccess(result -> promise.complete())
                .onFailure(error -> {
                    log.warn("Stop backup command failed", error);
                    // Completing the promise instead of failing it keeps one stanza's error from
                    // failing the whole terminate reply.
                    promise.complete();
                }));
    }

    /**
     * Hands the blocking pgBackRest stop call to the future executor, so the caller receives a
     * Future.
     */
    private Future<TerminateResponse> stop(io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest terminateRequest) {
        return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.stop(terminateRequest));
    }

    /**
     * Hands the blocking pgBackRest start call, which resumes the backup, to the future executor.
     */
    private Future<ResumeBackupResponse> start(ResumeBackupRequest resumeBackupRequest) {
        return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.start(resumeBackupRequest));
    }

    /**
     * Although declared last, this static constant is set when the class is loaded, so it is
     * available to the request builders above.
     */
    private static final String OPERATION = AgentOperation.TERMINATE.getName();
}
