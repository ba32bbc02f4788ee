/*
 * Adds one boolean, mirror, to BaseResponse; Lombok's accessors, equals, hashCode and toString
 * cover it and the superclass fields.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.response;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class StartRestoreResponse extends BaseResponse {
    private boolean mirror;
}
