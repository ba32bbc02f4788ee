/*
 * Integration tests that drive the running agent from AgentTestBase over gRPC and check what
 * reaches the test manager and the test registry. Command requests carry headers whose replyTo
 * names the test manager, and each test waits on MANAGER for the response with its own operation
 * id. Archive notifications are checked through the cluster issues that the manager receives. One
 * test builds a ManagerDiscoveryServiceImpl by hand over a mocked EurekaClient, separate from the
 * agent's own discovery.
 */
package io.arenadata.adbm.agent;

import ADBM.agent.ArchiveNotificationRequest;
import ADBM.agent.ArchiveNotificationResponse;
import ADBM.agent.ClusterInfoRequest;
import ADBM.agent.ClusterInfoResponse;
import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.ClusterIssueRequest;
import ADBM.common.ClusterIssueType;
import ADBM.common.Headers;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.LeaseInfo;
import com.netflix.discovery.EurekaClient;
import com.netflix.discovery.shared.Application;
import io.arenadata.adbm.agent.dto.ManagerServerStub;
import io.arenadata.adbm.agent.factory.GrpcStubFactory;
import io.arenadata.adbm.agent.service.discovery.impl.ManagerDiscoveryServiceImpl;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.vertx.core.json.JsonObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The request plumbing: RPC in, event bus, handler, result back to the manager named in replyTo.
 */
class AgentPlumbingTest extends AgentTestBase {
    /**
     * The agent's own stub factory, handed to the hand-built discovery service in the registry
     * test.
     */
    @Autowired
    private GrpcStubFactory grpcStubFactory;

    @Test
    void registersWithItsMetadata() throws Exception {
        // Waits on the test registry with the quoted grpcPort key as its match, so the assertions
        // read a registration that already carries the metadata.
        String registration = REGISTRY.awaitRegistration("\"grpcPort\"");

        // The pgBackRest version is checked only for its major prefix "2.", and serverRoles only
        // for the key's presence.
        assertThat(registration)
                .contains("\"grpcPort\":\"" + AGENT_PORT + "\"")
                .contains("\"clusterGuid\":\"00000000-0000-0000-0000-000000000001\"")
                .contains("\"pgbackrestVersion\":\"2.")
                .contains("\"serverRoles\"");
    }

    @Test
    void takesTheManagersOfTheRegistryThatHaveAGrpcPort() {
        Application managers = new Application("ADBM MANAGER");
        // One instance has a numeric port and one has "none"; only the numeric one may yield a
        // target.
        for (String port : List.of("9091", "none")) {
            // The host name "manager-" plus the port makes the expected target
            // "manager-9091:9091".
            managers.addInstance(InstanceInfo.Builder.newBuilder().setAppName("ADBM MANAGER").setHostName("manager-" + port)
                    .setStatus(InstanceInfo.InstanceStatus.UP).setLeaseInfo(LeaseInfo.Builder.newBuilder().build())
                    .add(InstanceMetadataType.GRPC_PORT.getValue(), port).build());
        }
        EurekaClient eureka = mock(EurekaClient.class);
        when(eureka.getApplication("ADBM MANAGER")).thenReturn(managers);
        // The last argument is the application name looked up in Eureka, and it must match the
        // mocked getApplication call.
        ManagerDiscoveryServiceImpl discovery = new ManagerDiscoveryServiceImpl(grpcStubFactory, eureka, "ADBM MANAGER");

        discovery.update();

        // containsExactly also proves that the "none" instance was left out, not kept with a
        // broken target.
        assertThat(discovery.getAll()).extracting(ManagerServerStub::getTarget).containsExactly("manager-9091:9091");
        discovery.remove("manager-9091:9091");
    }

    @Test
    void answersClusterInfo() {
        ClusterInfoResponse info = agent().getClusterInfo(ClusterInfoRequest.newBuilder().setType(CommandType.BASH).build());

        // Requires exactly three numeric parts: 6.27.1 passes, while 15.4 or 6.27.1_x fail.
        assertThat(info.getVersion()).matches("\\d+\\.\\d+\\.\\d+");
    }

    @Test
    void deliversTheOutputOfBashCommands() {
        Headers headers = headers();
        agent().executeCommand(CommandRequest.newBuilder().setHeaders(headers).setType(CommandType.BASH)
                .addCommand("echo first").addCommand("echo second").build());

        // Matched by the random operation id, so responses from other tests cannot satisfy this
        // wait.
        AdbmGrpcResponse response = MANAGER.awaitResponse(headers.getOperationId());

        assertThat(response.getSuccess()).isTrue();
        // The two echo outputs come back joined by one newline, with no trailing newline:
        // "first\nsecond".
        assertThat(new JsonObject(response.getJsonBody()).getString("out")).isEqualTo("first\nsecond");
    }

    @Test
    void deliversAFailedResponseForAFailingCommand() {
        Headers headers = headers();
        // Writes to stderr and exits with 3; the check below expects that stderr text in the first
        // error's message.
        agent().executeCommand(CommandRequest.newBuilder().setHeaders(headers).setType(CommandType.BASH)
                .addCommand("echo broken >&2; exit 3").build());

        AdbmGrpcResponse response = MANAGER.awaitResponse(headers.getOperationId());

        assertThat(response.getSuccess()).isFalse();
        assertThat(response.getError(0).getMessage()).contains("broken");

        // a command that outlives its timeout is killed with what it started, while its output is still open
        Headers slow = headers();
        long start = System.currentTimeMillis();
        // A timeout of 1000 ms against sleep 30. Passing the 20 000 ms bound below means the run
        // was cut short instead of finishing after 30 s, and "late" was never printed.
        agent().executeCommand(CommandRequest.newBuilder().setHeaders(slow).setType(CommandType.BASH).setTimeoutMs(1000)
                .addCommand("sleep 30; echo late").build());

        AdbmGrpcResponse killed = MANAGER.awaitResponse(slow.getOperationId());

        assertThat(killed.getSuccess()).isFalse();
        assertThat(System.currentTimeMillis() - start).isLessThan(20_000);
    }

    @Test
    void reportsAFailedArchivePushAsClusterIssue() {
        // a request with replyTo makes the manager known before the agent has read the registry
        Headers headers = headers();
        agent().executeCommand(CommandRequest.newBuilder().setHeaders(headers).setType(CommandType.BASH).addCommand("true").build());
        // Waiting for this reply makes sure the manager has been reached once before the
        // notification is sent.
        MANAGER.awaitResponse(headers.getOperationId());

        // The error code becomes the issue's reason, and the archive_command metadata entry
        // becomes its archive command. The reply succeeds even though the push itself failed.
        ArchiveNotificationResponse reply = agent().archivePushNotification(ArchiveNotificationRequest.newBuilder()
                .setSuccess(false).setErrorCode("ERR_ARCHIVE_42")
                .putMetadata("archive_command", "pgbackrest archive-push %p").build());

        assertThat(reply.getSuccess()).isTrue();
        // Filters on the reason, so issues from other tests or earlier notifications are skipped.
        ClusterIssueRequest issue = MANAGER.awaitIssue(i -> i.getReason().equals("ERR_ARCHIVE_42"));
        assertThat(issue.getType()).isEqualTo(ClusterIssueType.ArchiveFailure);
        assertThat(issue.getArchiveCommand()).isEqualTo("pgbackrest archive-push %p");

        // a notification without the archive command in its metadata is acknowledged and reported too
        assertThat(agent().archivePushNotification(ArchiveNotificationRequest.newBuilder().setSuccess(false)
                .setErrorCode("ERR_ARCHIVE_43").build()).getSuccess()).isTrue();
        // A missing metadata entry comes out as an empty string, the protobuf default, not as
        // null.
        assertThat(MANAGER.awaitIssue(i -> i.getReason().equals("ERR_ARCHIVE_43")).getArchiveCommand()).isEmpty();
    }
}
