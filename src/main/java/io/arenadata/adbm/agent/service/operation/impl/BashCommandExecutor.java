/*
 * Runs shell commands for the agent in a login bash off the event loop, through futureExecutor.
 * Both execute overloads hand the work to tryExecuteBlocking and call run. run builds one command
 * line and starts the process with stderr merged into stdout. It then reads the whole output and
 * checks the exit code against the request's ignore list. The CommandRequest path wraps the text
 * under key "out" in a JsonObject, while the String path returns the text itself.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.agent.IgnoreExitCodesParam;

import io.arenadata.adbm.agent.exception.CommandExecutorException;
import io.arenadata.adbm.agent.service.operation.CommandExecutor;
import io.arenadata.adbm.agent.utils.ProcessUtil;
import io.arenadata.adbm.common.logging.MaskingConverter;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("bashCommandExecutor")
public class BashCommandExecutor implements CommandExecutor {

    private static final Logger log = LoggerFactory.getLogger(BashCommandExecutor.class);
    private final FutureExecutor futureExecutor;

    public BashCommandExecutor(@Qualifier("futureExecutor") FutureExecutor futureExecutor) {
        this.futureExecutor = futureExecutor;
    }

    @Override
    public Future<JsonObject> execute(CommandRequest request) {
        // Only the request's presence flag decides whether the ignore list is passed; without it
        // run receives null, and any non-zero exit fails.
        return Future.future(promise -> futureExecutor.tryExecuteBlocking(() -> {
            if (request.hasIgnoreExitCodeParam()) {
                return run(request.getCommandList(), request.getTimeoutMs(), request.getIgnoreExitCodeParam());
            } else {
                return run(request.getCommandList(), request.getTimeoutMs(), null);
            }
        }).onSuccess(output -> {
            log.debug("Bash commands finished with success");
            // Callers read the trimmed output under "out"; CheckSegmentStatusServiceImpl parses it
            // as a number.
            promise.complete(new JsonObject().put("out", output));
        }).onFailure(error -> {
            log.error("Bash commands finished with error:", error);
            promise.fail(error);
        }));
    }

    public Future<String> execute(String command) {
        return futureExecutor.tryExecuteBlocking(() -> run(command));
    }

    /**
     * A timeout of -1 skips both the kill timer and the timed wait, and there is no ignore list,
     * so this blocks until bash exits and fails on any non-zero code.
     */
    public String run(String command) throws Exception {
        return run(Collections.singletonList(command), -1, null);
    }

    /**
     * Runs the commands joined with "; " in a login bash shell ("bash -l -c"),
     * exporting the current PATH of this process first.
     */
    public String run(List<String> commands,
                      int timeoutMs,
                      IgnoreExitCodesParam ignoreExitCodesParam) throws Exception {

        // The agent's current PATH is exported after the login profile that -l sources, so it
        // decides which binaries the commands find. For commands ["a", "b"] the line becomes
        // "export PATH=<agent PATH>; a; b".
        List<String> fixPathCommand = List.of("export PATH=" + System.getenv("PATH"));
        // Joining with "; " runs each command even if an earlier one fails; only the last
        // command's status becomes the shell's exit code.
        String command = StringUtils.join(ListUtils.union(fixPathCommand, commands), "; ");
        log.info(MaskingConverter.CONFIDENTIAL_MARKER, "Start running bash command: {}", command);

        // Merging stderr into the stream read below puts error text into the output and into the
        // exception message, and leaves no second pipe unread.
        Process process = new ProcessBuilder()
                .redirectErrorStream(true)
                .command("/bin/bash", "-l", "-c", command)
                .start();
        // The timeout counts while the output is read: the shell and what it started are killed
        // then, which ends the output.
        if (timeoutMs > 0) {
            // The delayed task fires once on the common pool and does nothing if the process has
            // already exited.
            CompletableFuture.delayedExecutor(timeoutMs, TimeUnit.MILLISECONDS).execute(() -> {
                if (process.isAlive()) {
                    ProcessUtil.destroyForciblyWithDescendants(process.toHandle());
                }
            });
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }

            // Every line got a trailing newline and the last one is dropped, so lines "a" and "b"
            // give "a\nb".
            if (!output.isEmpty()) {
                output.setLength(output.length() - 1);
            }

            int exitCode;
            // With a timeout the wait is bounded again by timeoutMs, counted from the end of
            // reading, not from process start.
            if (timeoutMs > 0) {
                exitCode = getProcessExitCodeWithTimeout(process, timeoutMs);
            } else {
                exitCode = getProcessExitCode(process);
            }

            // An ignored code passes even when non-zero; code 0 always passes.
            if (!ignoreExitCode(ignoreExitCodesParam, exitCode) && exitCode != 0) {
                throw new CommandExecutorException(exitCode, output.toString());
            }

            log.info(MaskingConverter.CONFIDENTIAL_MARKER, "Bash command: {} finished with success. Exit code: {}", command, exitCode);
            // trim strips leading and trailing blanks only from the returned text; the exception
            // path above keeps the untrimmed output.
            return output.toString().trim();

        } catch (Exception e) {
            // This also catches the exception thrown above, whose exit code is kept. Any other
            // failure after the process starts reaches callers with code 1. Both carry the command
            // text in the message.
            int exitCode = e instanceof CommandExecutorException commandException ? commandException.getExitCode() : 1;
            throw new CommandExecutorException(exitCode, String.format("Bash command: %s Exception: %s", command, e.getMessage()));
        }
    }

    /**
     * Null ignores no code, a present param with an empty list ignores every code, and otherwise
     * only the listed codes are ignored.
     */
    private boolean ignoreExitCode(IgnoreExitCodesParam ignoreExitCodesParam, int exitCode) {
        if (ignoreExitCodesParam == null) {
            return false;
        } else return ignoreExitCodesParam.getCodesList().isEmpty() || ignoreExitCodesParam.getCodesList().contains(exitCode);
    }

    @SneakyThrows
    private int getProcessExitCode(Process process) {
        return process.waitFor();
    }

    @SneakyThrows
    private int getProcessExitCodeWithTimeout(Process process, int timeout) {
        // If the process outlives the timed wait, it and its descendants are killed, and the
        // untimed wait that follows returns the killed process's exit code.
        if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
            ProcessUtil.destroyForciblyWithDescendants(process.toHandle());
        }

        return getProcessExitCode(process);
    }

    @Override
    public CommandType getType() {
        return CommandType.BASH;
    }

}
