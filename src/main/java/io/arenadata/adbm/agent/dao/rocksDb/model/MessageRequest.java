package io.arenadata.adbm.agent.dao.rocksDb.model;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One cached request: its protobuf class, body and the caller's Headers (protobuf JSON).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageRequest<T> {
    private Set<String> stanzaNames;
    private String className;
    private T body;
    private String headers;
}
