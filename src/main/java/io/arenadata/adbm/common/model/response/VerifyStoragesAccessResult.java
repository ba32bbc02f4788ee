/*
 * Mutable Lombok data bean holding one storage id, a success flag and a message.
 */
package io.arenadata.adbm.common.model.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VerifyStoragesAccessResult {
    private int storageId;
    private boolean success;
    private String message;
}
