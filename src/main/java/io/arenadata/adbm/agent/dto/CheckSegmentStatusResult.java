/*
 * Immutable result of checking one segment: its dbid, content id, role, status and the check's raw
 * JSON result.
 */
package io.arenadata.adbm.agent.dto;

import io.vertx.core.json.JsonObject;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class CheckSegmentStatusResult {
    private final int dbId;
    private final int segId;
    private final String role;
    private final String status;
    private final JsonObject result;
}
