/*
 * Holds a stanza name and segment id; Lombok supplies accessors, equality and both constructors.
 */
package io.arenadata.adbm.agent.pgbackrest.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class StanzaParam {
    private String stanza;
    private int segmentId;
}
