package io.arenadata.adbm.agent.handlers;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;

import org.slf4j.Logger;

/**
 * An event-bus consumer, registered at the address getOperation().getName().
 */
public interface ServiceHandler<T> extends Handler<Message<T>> {

    AgentOperation getOperation();

    Logger getLogger();
}
