/*
 * Files to back up on the master, primary segments and mirror segments; each list starts empty,
 * not null.
 */
package io.arenadata.adbm.agent.configuration.properties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DrBackupFilesProperties {
    private List<String> onMaster = new ArrayList<>();
    private List<String> onPrimarySegments = new ArrayList<>();
    private List<String> onMirrorSegments = new ArrayList<>();
}
