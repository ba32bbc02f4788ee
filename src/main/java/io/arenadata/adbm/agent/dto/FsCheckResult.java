package io.arenadata.adbm.agent.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A findmnt line as JSON: {"type": .., "source": .., "target": ..}.
 */
@Data
@NoArgsConstructor
public class FsCheckResult {
    private String type;
    private String source;
    private String target;
}
