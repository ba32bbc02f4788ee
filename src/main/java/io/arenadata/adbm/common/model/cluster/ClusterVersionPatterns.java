package io.arenadata.adbm.common.model.cluster;

import java.util.regex.Pattern;

public final class ClusterVersionPatterns {
    /**
     * The first "major.minor[.patch]" number in a version line, e.g. 6.27.1 in
     * "postgres (Greenplum Database) 6.27.1_arenadata59 build ..." or 15.4 from pg_ctl --version.
     */
    public static final Pattern INTERNAL_CLUSTER_VERSION_PATTERN = Pattern.compile("\\d+\\.\\d+(?:\\.\\d+)?");

    private ClusterVersionPatterns() {
    }
}
