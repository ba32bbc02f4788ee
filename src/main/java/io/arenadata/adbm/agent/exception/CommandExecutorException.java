package io.arenadata.adbm.agent.exception;

import lombok.Getter;

/**
 * A shell or SQL command that failed, with its exit code.
 */
@Getter
public class CommandExecutorException extends RuntimeException {
    private final int exitCode;

    public CommandExecutorException(int exitCode, String message) {
        super(message);
        this.exitCode = exitCode;
    }
}
