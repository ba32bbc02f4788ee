package io.arenadata.adbm.common.model.restore;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * pgBackRest restore --archive-mode values; constant names match StartRestoreRequest.TargetArchiveMode.
 */
@Getter
@RequiredArgsConstructor
public enum PgbackrestArchiveMode {
    PRESERVE("preserve"),
    OFF("off");

    private final String value;
}
