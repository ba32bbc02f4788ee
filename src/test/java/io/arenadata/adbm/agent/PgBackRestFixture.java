package io.arenadata.adbm.agent;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.BackupConfigParam;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Configures pgBackRest through applyConfig once per test run: the stanzas seg-1 (master) and
 * seg0 (primary segment 0) of the test cluster, archiving to a posix repository in target/repo.
 */
public final class PgBackRestFixture {
    public static final BackupConfigParam CONFIG = BackupConfigParam.newBuilder().setBackupConfigId(1).setRepoHash("repo1").build();
    public static final Stanza MASTER = Stanza.newBuilder().setName("seg-1").setSegmentId(-1).setRole("p").setPrefix("seg")
            .setPort(TestCluster.MASTER_PORT).setDataPath(TestCluster.dataDir("master/gpseg-1").toString()).build();
    public static final Stanza SEGMENT = Stanza.newBuilder().setName("seg0").setSegmentId(0).setRole("p").setPrefix("seg")
            .setPort(TestCluster.PRIMARY_PORT).setDataPath(TestCluster.dataDir("primary/gpseg0").toString()).build();
    public static final List<Stanza> STANZAS = List.of(MASTER, SEGMENT);

    private static boolean configured;

    private PgBackRestFixture() {
    }

    /**
     * The applyConfig request of the test cluster, without headers.
     */
    public static ApplyBackupConfigRequest.Builder applyConfigRequest() {
        try {
            ApplyBackupConfigRequest.Builder request = ApplyBackupConfigRequest.newBuilder();
            JsonFormat.parser().merge("""
                    {"repositoryOps": {"storage": {"storageType": "POSIX",
                                                   "storageConfig": [{"name": "path", "value": "%s"}]}},
                     "generalOps": {"fullNum": 2, "diffNum": 2, "bundleLimit": 2, "bundleLimitUnit": "LMiB",
                                    "bundleSize": 20, "bundleSizeUnit": "MiB",
                                    "consoleLogLevel": {"logLevel": "INFO"}, "fileLogLevel": {"logLevel": "INFO"}},
                     "compressionOps": {"compressionType": "LZ4", "level": 1, "bufferSize": 1, "bufferSizeUnit": "MiB",
                                        "processMax": 2},
                     "runOps": {"fastStart": "y"}}
                    """.formatted(TestCluster.DIR.resolveSibling("repo")), request);
            return request.setBackupConfigParam(CONFIG).addAllStanza(STANZAS);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Headers of a new operation on timeline 1 of cluster 1.
     */
    public static Headers headers() {
        return AgentTestBase.headers().toBuilder().setTimelineId(1).setClusterId(1).build();
    }

    public static synchronized void configure() {
        if (!configured) {
            Headers headers = headers();
            AgentTestBase.agent().applyConfig(applyConfigRequest().setHeaders(headers).build());
            AdbmGrpcResponse response = AgentTestBase.MANAGER.awaitResponse(headers.getOperationId());
            assertThat(response.getSuccess()).as(response.toString()).isTrue();
            configured = true;
        }
    }
}
