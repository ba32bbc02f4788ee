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
import io.vertx.core.json.JsonObject;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The request plumbing: RPC in, event bus, handler, result back to the manager named in replyTo.
 */
class AgentPlumbingTest extends AgentTestBase {

    @Test
    void registersWithItsMetadata() throws Exception {
        String registration = REGISTRY.awaitRegistration("\"grpcPort\"");

        assertThat(registration)
                .contains("\"grpcPort\":\"" + AGENT_PORT + "\"")
                .contains("\"clusterGuid\":\"00000000-0000-0000-0000-000000000001\"")
                .contains("\"pgbackrestVersion\":\"2.")
                .contains("\"serverRoles\"");
    }

    @Test
    void answersClusterInfo() {
        ClusterInfoResponse info = agent().getClusterInfo(ClusterInfoRequest.newBuilder().setType(CommandType.BASH).build());

        assertThat(info.getVersion()).matches("\\d+\\.\\d+\\.\\d+");
    }

    @Test
    void deliversTheOutputOfBashCommands() {
        Headers headers = headers();
        agent().executeCommand(CommandRequest.newBuilder().setHeaders(headers).setType(CommandType.BASH)
                .addCommand("echo first").addCommand("echo second").build());

        AdbmGrpcResponse response = MANAGER.awaitResponse(headers.getOperationId());

        assertThat(response.getSuccess()).isTrue();
        assertThat(new JsonObject(response.getJsonBody()).getString("out")).isEqualTo("first\nsecond");
    }

    @Test
    void deliversAFailedResponseForAFailingCommand() {
        Headers headers = headers();
        agent().executeCommand(CommandRequest.newBuilder().setHeaders(headers).setType(CommandType.BASH)
                .addCommand("echo broken >&2; exit 3").build());

        AdbmGrpcResponse response = MANAGER.awaitResponse(headers.getOperationId());

        assertThat(response.getSuccess()).isFalse();
        assertThat(response.getError(0).getMessage()).contains("broken");
    }

    @Test
    void reportsAFailedArchivePushAsClusterIssue() {
        // a request with replyTo is how the agent learns of a manager when the registry lists none
        Headers headers = headers();
        agent().executeCommand(CommandRequest.newBuilder().setHeaders(headers).setType(CommandType.BASH).addCommand("true").build());
        MANAGER.awaitResponse(headers.getOperationId());

        ArchiveNotificationResponse reply = agent().archivePushNotification(ArchiveNotificationRequest.newBuilder()
                .setSuccess(false).setErrorCode("ERR_ARCHIVE_42")
                .putMetadata("archive_command", "pgbackrest archive-push %p").build());

        assertThat(reply.getSuccess()).isTrue();
        ClusterIssueRequest issue = MANAGER.awaitIssue(i -> i.getReason().equals("ERR_ARCHIVE_42"));
        assertThat(issue.getType()).isEqualTo(ClusterIssueType.ArchiveFailure);
        assertThat(issue.getArchiveCommand()).isEqualTo("pgbackrest archive-push %p");
    }
}
