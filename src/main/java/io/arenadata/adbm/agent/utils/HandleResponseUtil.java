/*
 * Static helpers that build the AdbmGrpcResponse protobuf from command strings, pgBackRest
 * responses and errors. All success builders end in buildSuccessGrpcResponseWithCommands(headers,
 * jsonBody, commands). Plain strings get their exit code from getCommands(list, int), and
 * responses bring their own. processResponses and processResponsesWithResult share getFailed and
 * getFailureMessage; the first reports failure as a failed future, and the second throws, which
 * suits a Future.map. The class holds no state and cannot be instantiated.
 */
package io.arenadata.adbm.agent.utils;

import ADBM.common.AdbmGrpcCommand;
import ADBM.common.AdbmGrpcError;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.pgbackrest.dto.response.BaseResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.common.model.response.AgentResponseWithMessage;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the AdbmGrpcResponse sent to the manager. Plain command strings are reported with exit
 * code -1 (not tracked); pgBackRest commands carry the exit code of their response.
 */
public final class HandleResponseUtil {
    private static final int UNKNOWN_EXIT_CODE = -1;
    /**
     * Segment id of the single error built when the headers list no segment ids.
     */
    private static final int NO_SEGMENT_ID = -1;

    /**
     * The string is reported as the single command (or a note in its place); the JSON body stays
     * empty.
     */
    public static AdbmGrpcResponse buildSuccessGrpcResponse(Headers headers, String command) {
        // List.of rejects null, so a null command throws NullPointerException here.
        return buildSuccessGrpcResponse(headers, List.of(command));
    }

    public static AdbmGrpcResponse buildSuccessGrpcResponse(Headers headers, List<String> commands) {
        return buildSuccessGrpcResponse(headers, "", commands);
    }

    public static AdbmGrpcResponse buildSuccessGrpcResponse(Headers headers, String jsonBody, List<String> commands) {
        // Each string is paired with exit code -1; an empty list gives a response with no
        // commands.
        return buildSuccessGrpcResponseWithCommands(headers, jsonBody, getCommands(commands, UNKNOWN_EXIT_CODE));
    }

    /**
     * Built directly rather than through the success path: success is false, the commands keep
     * exit code -1, and one error is added per segment id in the headers.
     */
    public static AdbmGrpcResponse buildFailedGrpcResponse(Headers headers, String jsonBody, Throwable error, List<String> commands) {
        return AdbmGrpcResponse.newBuilder()
                .setHeaders(headers)
                .setSuccess(false)
                .addAllError(getErrors(error, headers.getSegmentIdsList()))
                .setJsonBody(jsonBody)
                .addAllCommands(getCommands(commands, UNKNOWN_EXIT_CODE))
                .build();
    }

    /**
     * The dispatcher steps come first, as they ran before the pgBackRest commands.
     */
    public static AdbmGrpcResponse buildSuccessGrpcResponseWithCommands(Headers headers,
                                                                        List<AdbmGrpcCommand> commands,
                                                                        List<String> dispatcherCommands) {
        // Copied into an ArrayList because Collectors.toList does not promise a mutable list and
        // addAll follows. Dispatcher steps ["a"] with commands [c1, c2] give [a(-1), c1, c2].
        List<AdbmGrpcCommand> allCommands = new ArrayList<>(getCommands(dispatcherCommands, UNKNOWN_EXIT_CODE));
        allCommands.addAll(commands);
        return buildSuccessGrpcResponseWithCommands(headers, "", allCommands);
    }

    public static AdbmGrpcResponse buildSuccessGrpcResponseWithCommands(Headers headers,
                                                                        String jsonBody,
                                                                        List<AdbmGrpcCommand> commands) {
        return AdbmGrpcResponse.newBuilder()
                .setHeaders(headers)
                .setSuccess(true)
                .setJsonBody(jsonBody)
                .addAllCommands(commands)
                .build();
    }

    /**
     * JSON body: {"message": the response messages joined by new lines, "errors": []}.
     */
    public static AdbmGrpcResponse getSuccessGrpcResponseWithMessage(Headers headers,
                                                                     Collection<? extends BaseResponse> responses) {
        // Blank messages are skipped: "done", "", "ok" give "done\nok". If every message is blank,
        // the message is "".
        String message = responses.stream()
                .map(BaseResponse::getMessage)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining("\n"));
        // JsonObject.mapFrom serialises the bean through Jackson, so the body has both the message
        // and an empty errors array.
        return buildSuccessGrpcResponseWithCommands(headers,
                JsonObject.mapFrom(new AgentResponseWithMessage(message, Collections.emptyList())).encode(),
                getCommands(responses));
    }

    /**
     * Fails when any response has a status other than OK; otherwise gives their commands.
     */
    public static Future<List<AdbmGrpcCommand>> processResponses(List<? extends BaseResponse> responses, String commandName) {
        // An empty response list has no failures and gives a succeeded future with an empty
        // command list.
        List<? extends BaseResponse> failed = getFailed(responses);
        if (!failed.isEmpty()) {
            return Future.failedFuture(new IllegalStateException(getFailureMessage(commandName, failed)));
        }
        return Future.succeededFuture(getCommands(responses));
    }

    /**
     * Throws when any response has a status other than OK; otherwise returns the responses.
     */
    public static <T extends BaseResponse> Collection<T> processResponsesWithResult(Collection<T> responses, String commandName) {
        // Returns the same collection it was given, so a caller can keep using the typed responses
        // after the check.
        List<T> failed = getFailed(responses);
        if (!failed.isEmpty()) {
            throw new IllegalStateException(getFailureMessage(commandName, failed));
        }
        return responses;
    }

    public static List<AdbmGrpcCommand> getCommands(List<String> commands, int exitCode) {
        return commands.stream()
                .map(command -> AdbmGrpcCommand.newBuilder()
                        .setCommand(command)
                        .setExitCode(exitCode)
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * A null command becomes "" because protobuf string setters reject null.
     */
    public static List<AdbmGrpcCommand> getCommands(Collection<? extends BaseResponse> responses) {
        return responses.stream()
                .map(response -> AdbmGrpcCommand.newBuilder()
                        .setCommand(StringUtils.defaultString(response.getCommand()))
                        .setExitCode(response.getExitCode())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Describes every response it is given, not only the failed ones; callers choose which to
     * pass.
     */
    public static RuntimeException getSegmentsException(List<? extends BaseResponse> responses) {
        return new IllegalStateException(describe(responses));
    }

    /**
     * One error per segment id with the error's message, or one with segment id -1 when there
     * are no segment ids.
     */
    public static List<AdbmGrpcError> getErrors(Throwable error, List<Integer> segmentIds) {
        // A null message falls back to the class name, so a bare NullPointerException reports
        // "java.lang.NullPointerException".
        String message = StringUtils.defaultString(error.getMessage(), error.getClass().getName());
        // Segment ids [0, 1] give two errors with the same message; an empty list gives one error
        // with segment id -1.
        List<Integer> ids = segmentIds.isEmpty() ? List.of(NO_SEGMENT_ID) : segmentIds;
        return ids.stream()
                .map(segmentId -> AdbmGrpcError.newBuilder()
                        .setSegmentId(segmentId)
                        .setMessage(message)
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Compares against OK with !=, so a response with a null status also counts as failed.
     */
    private static <T extends BaseResponse> List<T> getFailed(Collection<T> responses) {
        return responses.stream()
                .filter(response -> response.getStatus() != PgBackRestExecutorStatus.OK)
                .collect(Collectors.toList());
    }

    /**
     * For command name X and one failure, this gives "Command X failed: " followed by that
     * response's description.
     */
    private static String getFailureMessage(String commandName, List<? extends BaseResponse> failed) {
        return String.format("Command %s failed: %s", commandName, describe(failed));
    }

    /**
     * E.g. "segment 1 (stanza seg1), exit code 28: message; segment 2 (...)".
     */
    private static String describe(List<? extends BaseResponse> responses) {
        // A response without stanza parameters shows "?" for both its segment and its stanza.
        // Several responses are joined by "; ".
        return responses.stream()
                .map(response -> String.format("segment %s (stanza %s), exit code %d: %s",
                        response.getStanzaParam() == null ? "?" : response.getStanzaParam().getSegmentId(),
                        response.getStanzaParam() == null ? "?" : response.getStanzaParam().getStanza(),
                        response.getExitCode(),
                        response.getMessage()))
                .collect(Collectors.joining("; "));
    }

    /**
     * Private so that no instance can be made; every member is static.
     */
    private HandleResponseUtil() {
    }
}
