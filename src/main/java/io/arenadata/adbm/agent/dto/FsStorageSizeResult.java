package io.arenadata.adbm.agent.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A df line as JSON: {"size": bytes, "used": bytes}.
 */
@Data
@NoArgsConstructor
public class FsStorageSizeResult {
    private long size;
    private long used;
}
