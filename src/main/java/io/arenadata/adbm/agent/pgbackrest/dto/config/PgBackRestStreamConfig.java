/*
 * Identifies a stream config file by streamId and always has type STREAM, so equality reduces to
 * equal stream ids.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.config;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class PgBackRestStreamConfig extends PgBackRestConfig {
    private final int streamId;

    public PgBackRestStreamConfig(int streamId) {
        super(Type.STREAM);
        this.streamId = streamId;
    }
}
