package io.arenadata.adbm.agent.pgbackrest.dto.response;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The JSON printed by repo-ls is in output.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class RepositoryListResponse extends BaseResponse {
}
