/*
 * Checks the agent's pgBackRest config jobs against real pgBackRest: applying the config and
 * creating stanzas, writing and promoting draft config files, writing a stream config, and
 * compare-and-set of archive_command. Requests go through PgBackRestFixture.call and results are
 * checked on disk under ADBM_BASE_DIR/pgbackrest, in the repository or in the cluster's settings.
 * The draft test uses config id 7 and the stream test stream id 5, so config 1 written by the
 * fixture stays unchanged. The archive_command test changes the live cluster and resets it in
 * finally on every instance.
 */
package io.arenadata.adbm.agent;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.BackupCompressionOption;
import ADBM.agent.BackupConfigParam;
import ADBM.agent.CASArchiveCommand;
import ADBM.agent.CompressType;
import ADBM.agent.CreateBackupConfigFilesRequest;
import ADBM.agent.CreateStreamConfigFileRequest;
import ADBM.agent.ReplaceWithDraftBackupConfigFileRequest;
import ADBM.common.AdbmGrpcResponse;
import io.vertx.core.json.JsonObject;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static io.arenadata.adbm.agent.PgBackRestFixture.call;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * The pgBackRest config jobs on the test cluster, with real pgBackRest.
 */
class PgBackRestConfigJobsTest extends AgentTestBase {
    /**
     * Path.of throws when ADBM_BASE_DIR is not set, so the class fails to load without it.
     */
    private static final Path PGBACKREST_DIR = Path.of(System.getenv("ADBM_BASE_DIR"), "pgbackrest");

    @Test
    void applyConfigWritesTheConfigAndCreatesTheStanzas() throws Exception {
        PgBackRestFixture.configure();

        // The config in use is reached through this symlink; its text must hold both stanza
        // sections and the posix repository.
        Path link = PGBACKREST_DIR.resolve("pgbackrest.conf");
        assertThat(Files.isSymbolicLink(link)).isTrue();
        assertThat(Files.readString(link)).contains("[seg-1]", "[seg0]", "repo1-type=posix");
        // The last path part is the backup config id, 1 for the fixture and 7 in the draft test;
        // the temp config points at the table-restore data paths.
        assertThat(PGBACKREST_DIR.resolve("pgbackrest_conf/1/1/pgbackrest_temp.conf")).content()
                .contains("pg1-path=" + PgBackRestFixture.TEMP_STANZAS.get(1).getDataPath());
        // Creating stanza seg0 leaves its directory under archive in the repository.
        assertThat(PgBackRestFixture.REPO.resolve("archive")).isDirectoryContaining(p -> p.endsWith("seg0"));
    }

    @Test
    void startBackupBacksBothStanzasUp() throws Exception {
        PgBackRestFixture.backup();

        assertThat(PgBackRestFixture.REPO.resolve("backup/seg0/backup.info")).content().contains("\"backup-type\":\"full\"");
        assertThat(PgBackRestFixture.REPO.resolve("backup/seg-1/backup.info")).content().contains("\"backup-type\":\"full\"");
    }

    @Test
    void draftConfigFilesReplaceTheFilesInUseOnlyWhenAsked() throws Exception {
        PgBackRestFixture.configure();
        Path link = PGBACKREST_DIR.resolve("pgbackrest.conf");
        // Saved so the test can check that promoting a draft leaves the active link where it was.
        Path linked = Files.readSymbolicLink(link);
        BackupConfigParam param = PgBackRestFixture.CONFIG.toBuilder().setBackupConfigId(7).build();
        // Zstandard at level 3 differs from the fixture's LZ4, so the text tells the draft apart
        // from other configs.
        ApplyBackupConfigRequest config = PgBackRestFixture.applyConfigRequest().setBackupConfigParam(param)
                .setCompressionOps(BackupCompressionOption.newBuilder().setCompressionType(CompressType.ZST).setLevel(3)
                        .setBufferSize(1).setProcessMax(1)).build();

        // With draft set, only .draft files are written and pgbackrest.conf for id 7 does not
        // exist yet.
        assertThat(call(h -> agent().createBackupConfigFiles(CreateBackupConfigFilesRequest.newBuilder().setHeaders(h)
                .setConfig(config).setDraft(true).build())).getSuccess()).isTrue();

        Path dir = PGBACKREST_DIR.resolve("pgbackrest_conf/1/7");
        assertThat(dir.resolve("pgbackrest.conf.draft")).content().contains("compress-type=zst", "[seg0]");
        assertThat(dir.resolve("pgbackrest_temp.conf.draft")).exists();
        assertThat(dir.resolve("pgbackrest.conf")).doesNotExist();

        // Replacing renames both drafts into place and leaves no .draft file; the active link
        // still points where it did.
        assertThat(replaceWithDraft(param).getSuccess()).isTrue();
        assertThat(dir.resolve("pgbackrest.conf")).content().contains("compress-type=zst");
        assertThat(dir.resolve("pgbackrest_temp.conf")).exists();
        assertThat(dir).isDirectoryNotContaining("glob:**.draft");
        assertThat(Files.readSymbolicLink(link)).isEqualTo(linked);

        // A second replace finds no draft and fails with an error naming it.
        AdbmGrpcResponse noDraft = replaceWithDraft(param);
        assertThat(noDraft.getSuccess()).isFalse();
        assertThat(noDraft.getError(0).getMessage()).contains("No draft pgbackrest config");
    }

    @Test
    void createStreamConfigFileWritesTheStreamConfigAndLinksIt() throws Exception {
        // Stream id 5 gives stream_conf/5, and pgbackrest_stream.conf is linked to that file.
        AdbmGrpcResponse response = call(h -> agent().createStreamConfigFile(CreateStreamConfigFileRequest.newBuilder()
                .setHeaders(h).setConfig(PgBackRestFixture.applyConfigRequest()).setStreamId(5).build()));

        assertThat(response.getSuccess()).isTrue();
        Path streamConfig = PGBACKREST_DIR.resolve("stream_conf/5/pgbackrest.conf");
        assertThat(streamConfig).content().contains("[seg0]", "pg1-port=" + TestCluster.PRIMARY_PORT);
        assertThat(Files.readSymbolicLink(PGBACKREST_DIR.resolve("pgbackrest_stream.conf"))).isEqualTo(streamConfig);
    }

    @Test
    void compareAndSetArchiveCommandSetsOnlyADifferentCommand() throws Exception {
        // The master's current command; the changed one inserts --archive-timeout=61 before
        // archive-push, so only that option differs.
        String current = PgBackRestFixture.query(TestCluster.MASTER_PORT, "postgres", "show archive_command");
        String changed = current.replace(" archive-push", " --archive-timeout=61 archive-push");

        // An equal command is reported as unchanged with a single command, so nothing is set.
        AdbmGrpcResponse same = compareAndSet(current);
        assertThat(same.getSuccess()).isTrue();
        assertThat(new JsonObject(same.getJsonBody()).getBoolean("archive_command_changed")).isFalse();
        assertThat(same.getCommandsList()).hasSize(1);
        try {
            // A different command is set with gpconfig as the second command and reaches
            // postgresql.auto.conf of master and primary.
            AdbmGrpcResponse set = compareAndSet(changed);

            assertThat(set.getSuccess()).as(set.toString()).isTrue();
            assertThat(new JsonObject(set.getJsonBody()).getBoolean("archive_command_changed")).isTrue();
            assertThat(set.getCommands(1).getCommand()).startsWith("yes | gpconfig -c archive_command");
            for (String instance : List.of("master/gpseg-1", "primary/gpseg0")) {
                assertThat(TestCluster.dataDir(instance).resolve("postgresql.auto.conf")).content().contains("--archive-timeout=61");
            }
        } finally {
            // Resets and reloads master, primary and mirror so later tests see the original
            // archive_command.
            for (int port : List.of(TestCluster.MASTER_PORT, TestCluster.PRIMARY_PORT, TestCluster.MIRROR_PORT)) {
                PgBackRestFixture.psql(port, "postgres", "alter system reset archive_command");
                PgBackRestFixture.psql(port, "postgres", "select pg_reload_conf()");
            }
        }
    }

    private static AdbmGrpcResponse compareAndSet(String archiveCommand) {
        return call(h -> agent().compareAndSetArchiveCommand(CASArchiveCommand.newBuilder().setHeaders(h)
                .setArchiveCommand(archiveCommand).build()));
    }

    private static AdbmGrpcResponse replaceWithDraft(BackupConfigParam param) {
        return call(h -> agent().replaceWithDraftBackupConfigFile(ReplaceWithDraftBackupConfigFileRequest.newBuilder()
                .setHeaders(h).setBackupConfigParam(param).build()));
    }
}
