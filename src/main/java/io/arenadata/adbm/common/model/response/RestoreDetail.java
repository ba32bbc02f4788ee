/*
 * Immutable restore record for one stanza and segment, built only through the Lombok builder; all
 * fields are final.
 */
package io.arenadata.adbm.common.model.response;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString
public class RestoreDetail {
    private final String stanza;
    private final int segmentId;
    private final boolean isMirror;
    private final String message;
    private final long restoreFinish;
}
