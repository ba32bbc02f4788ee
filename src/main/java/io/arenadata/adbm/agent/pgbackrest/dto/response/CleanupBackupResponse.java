/*
 * Adds no fields; it gives expire runs a typed response that compares by BaseResponse fields.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.response;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class CleanupBackupResponse extends BaseResponse {
}
