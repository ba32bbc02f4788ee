package io.arenadata.adbm.agent.service.common;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.common.model.cluster.ClusterVersionPatterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import org.springframework.stereotype.Service;

/**
 * Versions of the installed pgBackRest and cluster binaries, read from their version output.
 */
@Service
@RequiredArgsConstructor
public class ComponentVersionService {

    /**
     * "pgbackrest version" rather than AgentCommands.PGBACKREST_GET_VERSION_COMMAND: pgBackRest
     * 2.45 rejects the --version option.
     */
    private static final String PGBACKREST_VERSION_COMMAND = "pgbackrest version";
    private static final String UNKNOWN_VERSION = "-1.-1.-1";
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)+");
    private static final Pattern LEADING_NUMBER_PATTERN = Pattern.compile("^\\d+");

    private final BashCommandExecutor bashCommandExecutor;
    private final CompatibilityProperties compatibilityProperties;

    /**
     * For example "2.45" from "pgBackRest 2.45".
     */
    @SneakyThrows
    public String getPgbackrestVersion() {
        return findVersion(VERSION_PATTERN, bashCommandExecutor.run(PGBACKREST_VERSION_COMMAND));
    }

    /**
     * Same source as the command branch of ClusterInfoService: pg_ctl --version for ADPG,
     * pg_ctl --gp-version otherwise.
     */
    @SneakyThrows
    public String getClusterVersion() {
        String output = bashCommandExecutor.run(compatibilityProperties.isAdpg()
                ? AgentCommands.PG_GET_VERSION_COMMAND
                : AgentCommands.GP_GET_VERSION_PG_CTL_COMMAND);
        return findVersion(ClusterVersionPatterns.INTERNAL_CLUSTER_VERSION_PATTERN, output);
    }

    /**
     * Compares dotted versions part by part as numbers (the leading digits of each part), a
     * missing part counting as 0: "2.54" is above "2.9" and equal to "2.54.0".
     */
    public int compareVersions(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int result = Long.compare(number(parts1, i), number(parts2, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        Matcher matcher = LEADING_NUMBER_PATTERN.matcher(parts[index].trim());
        return matcher.find() ? Long.parseLong(matcher.group()) : 0;
    }

    private static String findVersion(Pattern pattern, String output) {
        Matcher matcher = pattern.matcher(output);
        return matcher.find() ? matcher.group() : UNKNOWN_VERSION;
    }
}
