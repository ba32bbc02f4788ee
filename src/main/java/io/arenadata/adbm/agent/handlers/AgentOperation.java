/*
 * Lists the operations the agent handles, each tied to a string name, and sorts every constant
 * into exactly one of three groups: MAIN_OPERATIONS, ADDITIONAL_OPERATIONS and
 * PROGRESS_OPERATIONS. Handlers return one of these constants from getOperation, as the handler
 * classes alongside do for ACTUALIZE_ROLES, APPLY_CONFIG and ARCHIVE_PUSH_NOTIFICATION. Of the
 * fifty constants, twenty are main, twenty-eight are additional and two are progress operations.
 */
package io.arenadata.adbm.agent.handlers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;

@Getter
public enum AgentOperation {
    GET_ADB_SEGMENT_CONFIGURATIONS("getAdbSegmentConfigurations"),
    GET_CLUSTER_INFO("getClusterInfo"),
    EXECUTE_COMMAND("executeCommand"),
    APPLY_CONFIG("applyConfig"),
    COMPARE_AND_SET_ARCHIVE_COMMAND("casArchiveCommand"),
    VERIFY_RESTORE_POINT("verifyRestorePoint"),
    START_BINARY_BACKUP("startBinaryBackup"),
    TERMINATE("terminate"),
    GET_BACKUP_INFO("getBackupInfo"),
    VERIFY_BACKUP("verifyBackup"),
    START_BINARY_RESTORE("startBinaryRestore"),
    SAVE_S3_SSL_CERTIFICATE("saveS3SslCertificate"),
    GET_S3_SSL_CERTIFICATES_DETAILS("getS3SslCertificatesDetails"),
    CLEANUP_BACKUP("cleanupBackup"),
    CHECK_CLUSTER_STOPPED("checkClusterStopped"),
    RECOVER_CLUSTER("recoverCluster"),
    CREATE_PGBACKREST_CONFIG_FILES("createPgBackRestConfigFiles"),
    CREATE_STREAM_PGBACKREST_CONFIG_FILE("createStreamPgBackRestConfigFile"),
    PREPARE_SEGMENTS_DATA_DIRS("prepareSegmentsDataDirs"),
    BACKUP_CONFIG_FILES("backupConfigFiles"),
    RESTORE_CONFIG_FILES("restoreConfigFiles"),
    GET_CONFIG_FILES_FOR_BACKUP("getConfigFilesForBackup"),
    REPLACE_WITH_DRAFT_BACKUP_CONFIG_FILE("replaceWithDraftBackupConfigFile"),
    VERIFY_STORAGE_ACCESS("verifyStorageAccess"),
    ACTUALIZE_ROLES("actualizeRoles"),

    AWAIT_SEGMENT_READY("awaitSegmentReady"),
    AWAIT_MIRROR_SYNCED("awaitMirrorSynced"),
    AWAIT_DATABASE_STATE("awaitDatabaseState"),
    AWAIT_DATABASE_TIMELINE_ID("awaitDatabaseTimelineId"),
    RECOVER_SEGMENT("recoverSegment"),
    COPY_S3_CERTIFICATE("copyS3Certificate"),
    LOGICAL_BACKUP("logicalBackup"),
    LOGICAL_RESTORE("logicalRestore"),
    DELETE_LOGICAL_BACKUP("deleteLogicalBackup"),
    SAVE_DDBOOST_CONFIG("saveDDboostPluginConfig"),
    SAVE_S3_PLUGIN_CONFIG("saveS3PluginConfig"),
    FETCH_DATA_FOR_RESTORE("fetchDataForRestore"),
    RESTORE_TABLE("restoreTable"),
    CLEANUP_TEMP_DATA("cleanupTempData"),
    GET_DATABASES("getDatabases"),
    ACTUALIZE_ROLES_FORCIBLY("actualizeRolesForcibly"),

    PGBACKREST_PROGRESS("pgBackrestProgress"),
    DOWNLOAD_FILE("downloadFile"),
    GET_PG_SETTING("getPgSetting"),

    CHECK_STANZA_EXISTS("checkStanzaExists"),
    GET_STORAGE_INFO("getStorageInfo"),
    START_POSTGRES("startPostgres"),
    CHECK_TIMELINE_OF_CLUSTER_AND_REPOSITORY_MATCH("checkTimelineOfClusterAndRepositoryMatch"),
    GET_CONTROL_DATA("getControlData"),

    ARCHIVE_PUSH_NOTIFICATION("archivePushNotification");



    /**
     * Group membership is kept by hand. A new constant belongs to none of these sets until it is
     * added to one, and nothing here checks that the three sets stay disjoint.
     */
    public final static Set<AgentOperation> MAIN_OPERATIONS = new HashSet<>(Arrays.asList(
            VERIFY_RESTORE_POINT, VERIFY_BACKUP, START_BINARY_BACKUP, TERMINATE, GET_BACKUP_INFO,
            START_BINARY_RESTORE, CLEANUP_BACKUP, CHECK_CLUSTER_STOPPED, RECOVER_CLUSTER,
            CREATE_PGBACKREST_CONFIG_FILES, CREATE_STREAM_PGBACKREST_CONFIG_FILE,
            PREPARE_SEGMENTS_DATA_DIRS, BACKUP_CONFIG_FILES,
            RESTORE_CONFIG_FILES, LOGICAL_BACKUP, LOGICAL_RESTORE,
            FETCH_DATA_FOR_RESTORE, RESTORE_TABLE, CLEANUP_TEMP_DATA,
            DELETE_LOGICAL_BACKUP));

    public final static Set<AgentOperation> ADDITIONAL_OPERATIONS = new HashSet<>(Arrays.asList(
            GET_ADB_SEGMENT_CONFIGURATIONS, GET_CLUSTER_INFO, EXECUTE_COMMAND,
            APPLY_CONFIG, COMPARE_AND_SET_ARCHIVE_COMMAND, SAVE_S3_SSL_CERTIFICATE,
            GET_S3_SSL_CERTIFICATES_DETAILS, GET_CONFIG_FILES_FOR_BACKUP, REPLACE_WITH_DRAFT_BACKUP_CONFIG_FILE,
            VERIFY_STORAGE_ACCESS, ACTUALIZE_ROLES,
            AWAIT_SEGMENT_READY, AWAIT_MIRROR_SYNCED, AWAIT_DATABASE_STATE, AWAIT_DATABASE_TIMELINE_ID, RECOVER_SEGMENT,
            COPY_S3_CERTIFICATE, SAVE_DDBOOST_CONFIG, SAVE_S3_PLUGIN_CONFIG, GET_DATABASES,
            ACTUALIZE_ROLES_FORCIBLY, GET_PG_SETTING, DOWNLOAD_FILE, CHECK_STANZA_EXISTS,
            START_POSTGRES, CHECK_TIMELINE_OF_CLUSTER_AND_REPOSITORY_MATCH, GET_CONTROL_DATA,
            ARCHIVE_PUSH_NOTIFICATION));

    /**
     * Set.of builds an unmodifiable set and throws on a duplicate element during class
     * initialization. The HashSet-based sets above instead silently collapse duplicates.
     */
    public final static Set<AgentOperation> PROGRESS_OPERATIONS = Set.of(PGBACKREST_PROGRESS, GET_STORAGE_INFO);

    /**
     * Holds the operation's string name, fixed per constant by the constructor. Some names are not
     * a plain camelCase of the constant: SAVE_DDBOOST_CONFIG, for example, maps to
     * saveDDboostPluginConfig.
     */
    private final String name;

    AgentOperation(String name) {
        this.name = name;
    }
}
