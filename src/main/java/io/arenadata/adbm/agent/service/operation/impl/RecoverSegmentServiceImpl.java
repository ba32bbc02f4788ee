package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.IgnoreExitCodesParam;
import ADBM.agent.RecoverSegmentRequest;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.operation.RecoverSegmentService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.Utils;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Starts the restored instance of every stanza in the request in utility mode, so that it replays
 * WAL up to the recovery target pgBackRest wrote at restore. Reaching the target (and the
 * shutdown or promotion that follows) is awaited by the manager through the await requests.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RecoverSegmentServiceImpl implements RecoverSegmentService {

    private static final String FATAL_LOG = "FATAL";
    private static final String COMMAND_OUTPUT = "out";

    private final BashCommandExecutor bashCommandExecutor;

    /**
     * All stanzas are started together; the future fails once all have finished if any failed.
     */
    @Override
    public Future<AdbmGrpcResponse> execute(RecoverSegmentRequest request) {
        List<String> commands = request.getStanzaList().stream()
                .map(this::getStartCommand)
                .collect(Collectors.toList());
        return CompositeFuture.join(commands.stream()
                        .map(this::startSegment)
                        .collect(Collectors.toList()))
                .map(compositeFuture -> HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), commands));
    }

    private String getStartCommand(Stanza stanza) {
        return String.format(AgentCommands.START_SEGMENT_COMMAND_TEMPLATE, stanza.getPort(), Utils.shellQuote(stanza.getDataPath()));
    }

    /**
     * pg_ctl exits with 1 both when the server has not finished recovery within its wait and when
     * it shut down at the recovery target, so that code is accepted; a FATAL in the output fails.
     */
    private Future<String> startSegment(String command) {
        log.info("Starting segment recovery with command {}", command);
        return bashCommandExecutor.execute(CommandRequest.newBuilder()
                        .addCommand(command)
                        .setIgnoreExitCodeParam(IgnoreExitCodesParam.newBuilder()
                                .addCodes(AgentCommands.PG_CTL_START_IGNORED_EXIT_CODE)
                                .build())
                        .build())
                .map(result -> {
                    String output = result.getString(COMMAND_OUTPUT);
                    if (output.contains(FATAL_LOG)) {
                        throw new IllegalStateException("Failed to start postgres instance: " + command + ":\n" + output);
                    }
                    return output;
                });
    }
}
