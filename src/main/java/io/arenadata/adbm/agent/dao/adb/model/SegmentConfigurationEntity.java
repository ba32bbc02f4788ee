package io.arenadata.adbm.agent.dao.adb.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of gp_segment_configuration; segmentId is the content id (-1 for the master and standby).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SegmentConfigurationEntity {
    private int dbId;
    private int segmentId;
    private String role;
    private String preferredRole;
    private String mode;
    private String status;
    private int port;
    private String host;
    private String address;
    private String dataDir;
}
