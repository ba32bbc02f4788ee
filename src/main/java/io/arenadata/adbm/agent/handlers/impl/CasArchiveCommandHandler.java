/*
 * Passes a compare-and-set request for archive_command straight to ApplyBackupConfigService and
 * returns its future as the response future. The handler adds only a debug log. Everything else
 * happens in casArchiveCommand.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CASArchiveCommand;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.ApplyBackupConfigService;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles COMPARE_AND_SET_ARCHIVE_COMMAND: sets archive_command through gpconfig only when it differs from the
 * requested one.
 */
@Component
public class CasArchiveCommandHandler extends AbstractServiceHandler<CASArchiveCommand> {

    private static final Logger log = LoggerFactory.getLogger(CasArchiveCommandHandler.class);
    private final ApplyBackupConfigService applyBackupConfigService;

    public CasArchiveCommandHandler(AdbmGrpcResponsePublisher publisher,
                                    ApplyBackupConfigService applyBackupConfigService,
                                    CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.applyBackupConfigService = applyBackupConfigService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<CASArchiveCommand> message, Headers headers) {
        // The log and the service call both run only when the supplier is invoked, not when
        // getExecutableFunction is called.
        return () -> {
            log.debug("Received request for executing {}", message.body());
            return applyBackupConfigService.casArchiveCommand(message.body());
        };
    }

    @Override
    public AgentOperation getOperation() {
        // This value also sets the event-bus address the handler is registered at, per
        // ServiceHandler.
        return AgentOperation.COMPARE_AND_SET_ARCHIVE_COMMAND;
    }
}
