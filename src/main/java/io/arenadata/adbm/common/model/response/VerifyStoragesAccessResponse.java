/*
 * Mutable Lombok data bean wrapping a list of VerifyStoragesAccessResult entries, with no-argument
 * and all-argument constructors.
 */
package io.arenadata.adbm.common.model.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VerifyStoragesAccessResponse {
    private List<VerifyStoragesAccessResult> results;
}
