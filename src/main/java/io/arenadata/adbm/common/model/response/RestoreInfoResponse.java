/*
 * Immutable, builder-made value pairing a host name with a list of RestoreDetail entries.
 */
package io.arenadata.adbm.common.model.response;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString
public class RestoreInfoResponse {
    private final String hostName;
    private final List<RestoreDetail> restoreDetails;
}
