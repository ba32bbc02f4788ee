package io.arenadata.adbm.agent.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A du line as JSON: {"name": path, "size": bytes}; the size may arrive as a JSON string.
 */
@Data
@NoArgsConstructor
public class FsSizeResult {
    private String name;
    private long size;
}
