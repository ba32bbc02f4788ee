/*
 * Maps each pgBackRest operation the agent issues to the pgBackRest subcommand name it runs, and
 * fromValue maps a subcommand string back to a constant.
 */
package io.arenadata.adbm.agent.pgbackrest.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum PgBackRestCommandType {
    CREATE_STANZA("stanza-create"),
    CHECK_STANZA("check"),
    START_BACKUP("backup"),
    TERMINATE("stop"),
    RESUME_BACKUP("start"),
    GET_BACKUP_INFO("info"),
    CLEANUP_BACKUP("expire"),
    START_RESTORE("restore"),
    VERIFY_RESTORE_POINT("verify"),
    /**
     * Shares "verify" with VERIFY_RESTORE_POINT, so fromValue("verify") returns
     * VERIFY_RESTORE_POINT, the earlier constant.
     */
    VERIFY_BACKUP("verify"),
    STANZA_DELETE("stanza-delete"),
    REPO_LS("repo-ls")
    ;

    private final String command;

    /**
     * Matching ignores case, and null or unmatched input throws IllegalArgumentException.
     */
    public static PgBackRestCommandType fromValue(String value) {
        for (PgBackRestCommandType type : values()) {
            if (type.getCommand().equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Cannot find corresponding pgbackrest command type for value: " + value);
    }
}
