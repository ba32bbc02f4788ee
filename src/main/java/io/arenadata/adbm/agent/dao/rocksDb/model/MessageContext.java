package io.arenadata.adbm.agent.dao.rocksDb.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cached requests of one operation (event-bus address) and operationId; T is the body type.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageContext<T> {
    private String operationId;
    private String operation;
    private List<MessageRequest<T>> requests;
}
