/*
 * Checks that a backup request whose response could not be delivered survives an agent restart and
 * is replayed. A real agent is started on a base directory and sent a backup request whose
 * reply-to points at a manager that is not listening yet, and the test waits until the request
 * appears in the agent's message cache. That agent is then closed and the manager started. A
 * second agent on the same base directory, but a new port, must deliver the response and then
 * empty its cache. The base directory is the only setting the two contexts share.
 */
package io.arenadata.adbm.agent;

import ADBM.agent.BackupConfigParam;
import ADBM.agent.StartBackupRequest;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.ResolvableType;

import java.nio.file.Path;
import java.util.Collection;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A main operation whose response has not reached the manager is replayed by the restarted agent.
 */
class CachedRequestReplayTest {

    @Test
    void replaysACachedMainOperationAfterRestart() throws Exception {
        Path baseDir = AgentTestBase.tempDir("replay");
        // The manager is created but not started, so the first agent cannot deliver its response
        // and the request stays in the cache.
        TestManager manager = new TestManager(TestManager.freePort());
        Headers headers = Headers.newBuilder().setOperationId("replayed-backup").setReplyTo(manager.target()).build();

        int firstPort = TestManager.freePort();
        // Try-with-resources closes the first context before the manager starts, so only the
        // second agent can be the one that delivers the response.
        try (ConfigurableApplicationContext first = startAgent(baseDir, firstPort)) {
            AgentTestBase.agent(firstPort).startBackup(StartBackupRequest.newBuilder().setHeaders(headers)
                    .addStanza(Stanza.newBuilder().setName("replay_stanza").setSegmentId(-1).setRole("p"))
                    .setBackupConfigParam(BackupConfigParam.newBuilder().setBackupConfigId(1))
                    .build());
            // The cache is polled rather than read once, because the entry may appear only after
            // startBackup has returned.
            awaitCached(first);
        }

        manager.start();
        // A fresh port but the same base directory, so the second agent starts from what the first
        // one left there.
        try (ConfigurableApplicationContext second = startAgent(baseDir, TestManager.freePort())) {
            AdbmGrpcResponse response = manager.awaitResponse("replayed-backup");

            // The replayed response still carries the reply-to address from the original request
            // headers.
            assertThat(response.getHeaders().getReplyTo()).isEqualTo(manager.target());
            // Delivery must also remove the entry, so the cache drains to empty.
            awaitCacheEmpty(second);
        } finally {
            // The manager is stopped in finally, so it is shut down even when an assertion fails.
            manager.stop();
        }
    }

    private static ConfigurableApplicationContext startAgent(Path baseDir, int port) {
        // The Eureka client stays enabled but neither registers nor fetches the registry.
        return new SpringApplicationBuilder(AdbmAgentApplication.class).run(
                "--grpc.port=" + port,
                "--adbm.base-dir=" + baseDir,
                "--eureka.client.enabled=true",
                "--eureka.client.register-with-eureka=false",
                "--eureka.client.fetch-registry=false");
    }

    @SuppressWarnings("unchecked")
    private static Collection<MessageContext<String>> cached(ConfigurableApplicationContext context) {
        // The bean is looked up by its raw class and cast to the String-keyed form, which is the
        // unchecked cast the annotation suppresses.
        return ((CacheMessageService<String, MessageContext<String>>) context.getBeanProvider(
                ResolvableType.forClass(CacheMessageService.class)).getObject()).getAll();
    }

    private static void awaitCached(ConfigurableApplicationContext context) throws InterruptedException {
        // Up to 300 polls 100 ms apart, about 30 s, ending early once anything is cached.
        for (int i = 0; i < 300 && cached(context).isEmpty(); i++) {
            Thread.sleep(100);
        }
        // containsExactly demands a single entry with this operation id; on a timeout the list is
        // empty and the test fails here.
        assertThat(cached(context)).extracting(MessageContext::getOperationId).containsExactly("replayed-backup");
    }

    private static void awaitCacheEmpty(ConfigurableApplicationContext context) throws InterruptedException {
        // The same 30 s bound, this time waiting for the cache to become empty.
        for (int i = 0; i < 300 && !cached(context).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertThat(cached(context)).isEmpty();
    }
}
