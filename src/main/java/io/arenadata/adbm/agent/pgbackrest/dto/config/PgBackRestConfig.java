package io.arenadata.adbm.agent.pgbackrest.dto.config;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Tells which pgBackRest config file a request runs with.
 */
@Getter
@ToString
@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class PgBackRestConfig {
    private final Type type;

    public enum Type {
        BACKUP,
        STREAM
    }
}
