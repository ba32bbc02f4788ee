package io.arenadata.adbm.agent.service.common;

import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.common.model.cluster.DatabaseClusterState;
import io.arenadata.adbm.common.utils.ControlData;
import io.arenadata.adbm.common.utils.Utils;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Reads the "Database cluster state" that pg_controldata reports for the master data directory.
 */
@Slf4j
@Service
public class ClusterStateService {

    private static final String CLUSTER_STATE_KEY = "Database cluster state";
    /**
     * Printed by the login shell, so the variables set in the cluster user's profile count.
     */
    private static final String MASTER_DATA_DIR_COMMAND = "echo \"${COORDINATOR_DATA_DIRECTORY:-${MASTER_DATA_DIRECTORY:-$PGDATA}}\"";

    private final BashCommandExecutor bashCommandExecutor;
    private final String masterDataDir;

    public ClusterStateService(BashCommandExecutor bashCommandExecutor,
                               @Value("${adbm.agent.master-data-dir:}") String masterDataDir) {
        this.bashCommandExecutor = bashCommandExecutor;
        this.masterDataDir = masterDataDir;
    }

    /**
     * State of the master data directory; empty on a host with none or when it cannot be read.
     */
    public Optional<DatabaseClusterState> getClusterState() {
        try {
            String dataDir = getMasterDataDir();
            return StringUtils.isEmpty(dataDir) ? Optional.empty() : getClusterState(dataDir);
        } catch (Exception e) {
            log.error("Failed to read the cluster state: {}", e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * Empty when pg_controldata prints no state line or a state this agent does not know.
     */
    public Optional<DatabaseClusterState> getClusterState(String masterDataDir) throws Exception {
        String controlData = bashCommandExecutor.run(String.format(AgentCommands.GET_PG_CONTROL_DATA_COMMAND_TEMPLATE, Utils.shellQuote(masterDataDir)));
        return Optional.ofNullable(ControlData.parseControlData(controlData).get(CLUSTER_STATE_KEY))
                .flatMap(DatabaseClusterState::getByValue);
    }

    /**
     * The configured directory, else the first set of COORDINATOR_DATA_DIRECTORY,
     * MASTER_DATA_DIRECTORY and PGDATA; an empty string on a host with none.
     */
    public String getMasterDataDir() throws Exception {
        if (StringUtils.isNotBlank(masterDataDir)) {
            return masterDataDir;
        }
        return bashCommandExecutor.run(MASTER_DATA_DIR_COMMAND);
    }
}
