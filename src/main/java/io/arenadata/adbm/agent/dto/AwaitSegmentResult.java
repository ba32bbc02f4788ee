package io.arenadata.adbm.agent.dto;

import lombok.Builder;
import lombok.Getter;

/**
 * Outcome of a segment readiness check: a result on success, or the exception that ends the wait.
 */
@Getter
@Builder
public class AwaitSegmentResult {
    private final String result;
    private final Throwable exception;
}
