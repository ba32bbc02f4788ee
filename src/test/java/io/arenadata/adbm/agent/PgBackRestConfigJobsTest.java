package io.arenadata.adbm.agent;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The pgBackRest config jobs on the test cluster, with real pgBackRest.
 */
class PgBackRestConfigJobsTest extends AgentTestBase {

    @Test
    void applyConfigWritesTheConfigAndCreatesTheStanzas() throws Exception {
        PgBackRestFixture.configure();

        Path link = Path.of(System.getenv("ADBM_BASE_DIR"), "pgbackrest", "pgbackrest.conf");
        assertThat(Files.isSymbolicLink(link)).isTrue();
        assertThat(Files.readString(link)).contains("[seg-1]", "[seg0]", "repo1-type=posix");
        assertThat(TestCluster.DIR.resolveSibling("repo").resolve("archive")).isDirectoryContaining(p -> p.endsWith("seg0"));
    }

    @Test
    void startBackupBacksBothStanzasUp() throws Exception {
        PgBackRestFixture.backup();

        assertThat(TestCluster.DIR.resolveSibling("repo").resolve("backup/seg0/backup.info")).content().contains("\"backup-type\":\"full\"");
        assertThat(TestCluster.DIR.resolveSibling("repo").resolve("backup/seg-1/backup.info")).content().contains("\"backup-type\":\"full\"");
    }
}
