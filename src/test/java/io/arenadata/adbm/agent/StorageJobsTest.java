/*
 * Runs the storage and certificate jobs of the agent end to end against an S3 server and local
 * directories. Before all tests a separate JVM runs s3proxy.jar with in-memory storage on a free
 * local port. The class waits for that port to accept connections, then seeds two buckets through
 * an AWS SDK client. Asynchronous jobs start through agent() and finish by waiting on
 * MANAGER.awaitResponse with the operation id from the request headers, and the tests parse the
 * JSON body of that response. Storage-info settings are tested by calling GetStorageInfoHandler
 * directly with a mocked Vert.x message.
 */
package io.arenadata.adbm.agent;

import ADBM.agent.BackupRepositoryStorage;
import ADBM.agent.BackupRepositoryStorageConfigParam;
import ADBM.agent.BackupStorageType;
import ADBM.agent.CopyS3CertificateRequest;
import ADBM.agent.GetConfigFilesForBackupResponse;
import ADBM.agent.GetS3CaCertResponse;
import ADBM.agent.GetS3SslCertificatesDetailsRequest;
import ADBM.agent.GetStorageInfoRequest;
import ADBM.agent.GetStorageInfoResponse;
import ADBM.agent.SaveS3SslCertificateRequest;
import ADBM.agent.VerifyStorageRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.Empty;
import io.arenadata.adbm.agent.configuration.properties.FsAvailabilityProperties;
import io.arenadata.adbm.agent.configuration.properties.PosixStorageProperties;
import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.handlers.impl.GetStorageInfoHandler;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.common.model.response.VerifyStoragesAccessResponse;
import io.arenadata.adbm.common.model.response.VerifyStoragesAccessResult;
import io.grpc.StatusRuntimeException;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The storage and certificate jobs, with S3 served by an s3proxy the tests start.
 */
class StorageJobsTest extends AgentTestBase {
    /**
     * The port is chosen once when the class loads; the server, the seeding client and every S3
     * parameter set share this endpoint.
     */
    private static final String S3_ENDPOINT = "http://127.0.0.1:" + TestManager.freePort();
    private static final String CERTIFICATE = """
            -----BEGIN CERTIFICATE-----
            MIIBnzCCAUWgAwIBAgIUYL2n6iX/slTKK+sSiX6506vQF1AwCgYIKoZIzj0EAwIw
            JDENMAsGA1UECgwEYWRibTETMBEGA1UEAwwKdGVzdCBzMyBjYTAgFw0yNjEyMTYx
            MjUxMzFaGA8yMTI2MTEyMjEyNTEzMVowJDENMAsGA1UECgwEYWRibTETMBEGA1UE
            AwwKdGVzdCBzMyBjYTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABO/qYGRx1vzD
            6jKQ7AfjwiphFPqMsy3pC09AbJrf401duRw7gn8aCYCsLOvwHOAH3EKXaUOvJZnl
            GYnoTPhuzVKjUzBRMB0GA1UdDgQWBBTEoVHNwrUhf7yO5h9Ia4oqS5MEPTAfBgNV
            HSMEGDAWgBTEoVHNwrUhf7yO5h9Ia4oqS5MEPTAPBgNVHRMBAf8EBTADAQH/MAoG
            CCqGSM49BAMCA0gAMEUCIQDjcjk2bPTxGxEMXB3Zhrqlsfmk5ySj1WLFluqj9gjO
            MwIgUEy/mz54yCH1+PzgNF0V5GECxiLs98/ickHpHmU/eZY=
            -----END CERTIFICATE-----
            """;

    /**
     * Shared by all tests and stopped in stopS3.
     */
    private static Process s3proxy;
    private static S3Client s3;

    /**
     * These injected beans are passed straight into GetStorageInfoHandler by storageInfo, so the
     * handler built there takes its own FsAvailabilityProperties and the agent's beans for
     * everything else.
     */
    @Autowired
    private BashCommandExecutor bashCommandExecutor;
    @Autowired
    private ObjectMapper jsonMapper;
    /**
     * The agent's own S3 client type, distinct from the AWS SDK S3Client used to seed the buckets.
     */
    @Autowired
    private io.arenadata.adbm.agent.s3.client.S3Client s3Client;
    /**
     * Its directory path is where saved certificates land and where copied ones are read from.
     */
    @Autowired
    private S3SslCertificateProperties certificates;
    @Autowired
    private PosixStorageProperties posixStorageProperties;

    @BeforeAll
    static void startS3() throws Exception {
        Path dir = tempDir("s3proxy");
        // aws-v2-or-v4 with this key pair lets the server accept the signatures of both the agent
        // and the seeding client; the transient provider keeps objects in memory, so every run
        // starts with no buckets.
        Path properties = Files.writeString(dir.resolve("s3proxy.properties"), String.join("\n",
                "s3proxy.endpoint=" + S3_ENDPOINT, "s3proxy.authorization=aws-v2-or-v4",
                "s3proxy.identity=test-key", "s3proxy.credential=test-secret", "jclouds.provider=transient"));
        // The server runs in its own JVM from target/s3proxy.jar, with both output streams sent to
        // a log file in the temp directory.
        s3proxy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
                Path.of("target", "s3proxy.jar").toAbsolutePath().toString(), "--properties", properties.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("s3proxy.log").toFile()).start();
        URI endpoint = URI.create(S3_ENDPOINT);
        // Retry a plain TCP connect every 100 ms; after 600 failures, about a minute, the last
        // connect error is rethrown and the class fails.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket(endpoint.getHost(), endpoint.getPort())) {
                break;
            } catch (Exception e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // Path-style addressing keeps the bucket name in the URL path on the single local host;
        // checksums are computed only when an operation requires them.
        s3 = S3Client.builder().endpointOverride(endpoint).region(Region.US_EAST_1).forcePathStyle(true)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("test-key", "test-secret")))
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED).build();
        // verify receives the access-check objects, and sizes holds fixed objects for the size
        // test.
        s3.createBucket(b -> b.bucket("verify"));
        s3.createBucket(b -> b.bucket("sizes"));
        // Sizes in bytes: the archive prefix holds 100 + 50 = 150, backup holds 30, and other/d
        // adds 7 that belong to neither prefix.
        Map.of("archive/seg-1/a", 100, "archive/seg0/b", 50, "backup/seg-1/c", 30, "other/d", 7)
                .forEach((key, size) -> s3.putObject(b -> b.bucket("sizes").key(key), RequestBody.fromBytes(new byte[size])));
    }

    @AfterAll
    static void stopS3() throws Exception {
        s3.close();
        s3proxy.destroy();
        // waitFor makes sure the server has exited before the class ends.
        s3proxy.waitFor();
    }

    @Test
    void verifiesWriteAccessOncePerStorageKey() throws Exception {
        Path dir = tempDir("verify");
        // A directory without write permission for anyone, for the one storage that must fail.
        Path readOnly = Files.createDirectory(dir.resolve("read-only"),
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("r-xr-xr-x")));

        // Storages 1 and 2 share the same path, and 3 uses the CIFS type on a local directory.
        Map<Integer, VerifyStoragesAccessResult> results = verifyAccess(
                storage(1, BackupStorageType.POSIX, Map.of("path", dir.resolve("posix").toString())),
                storage(2, BackupStorageType.POSIX, Map.of("path", dir.resolve("posix").toString())),
                storage(3, BackupStorageType.CIFS, Map.of("path", dir.resolve("cifs").toString())),
                storage(4, BackupStorageType.S3, s3Params("verify")),
                storage(5, BackupStorageType.POSIX, Map.of("path", readOnly.toString())));

        assertThat(results).containsOnlyKeys(1, 2, 3, 4, 5);
        // Every storage but the read-only one passes: 4 of 5.
        assertThat(results.values()).filteredOn(VerifyStoragesAccessResult::isSuccess).hasSize(4);
        // the check's test file has a new name on every run, so one message means one check for both
        assertThat(results.get(2).getMessage()).isEqualTo(results.get(1).getMessage());
        // The check removes its test file afterwards, leaving the directory empty.
        assertThat(dir.resolve("posix")).isEmptyDirectory();
        // The S3 check writes under the path parameter /repo as key prefix and deletes the object
        // again, leaving the bucket empty.
        assertThat(results.get(4).getMessage()).startsWith("Object s3://verify/repo/verification-storage-write-test-");
        assertThat(s3.listObjectsV2(b -> b.bucket("verify")).contents()).isEmpty();
        assertThat(results.get(5).getMessage()).isEqualTo("POSIX storage verification failed path: " + readOnly);
    }

    @Test
    void failsTheS3StorageThatLacksARequiredParameter() throws Exception {
        // Copied into a LinkedHashMap because the map from Map.of cannot be changed.
        Map<String, String> params = new LinkedHashMap<>(s3Params("verify"));
        params.remove("keySecret");

        VerifyStoragesAccessResult result = verifyAccess(storage(7, BackupStorageType.S3, params)).get(7);

        assertThat(result.isSuccess()).isFalse();
        assertThat(result.getMessage())
                .isEqualTo("S3 storage verification failed: Config params list doesn't contain param: keySecret");
    }

    @Test
    void reportsPosixStorageSizes() throws Exception {
        Path repo = tempDir("posix-repo");
        // Two archive files under different parents and one backup file, filled with random bytes.
        write(repo.resolve("archive/seg-1/a"), 65536);
        write(repo.resolve("old/archive/seg-1/b"), 65536);
        write(repo.resolve("backup/seg-1/c"), 32768);

        GetStorageInfoResponse info = agent().getStorageInfo(GetStorageInfoRequest.newBuilder()
                .setStorageType(BackupStorageType.POSIX).addAllStorageConfig(params(Map.of("path", repo.toString()))).build());

        // both archive directories count; directories themselves take at most a few blocks
        assertThat(info.getAvailable()).isTrue();
        // Expected 2 × 65536 = 131072 archive bytes plus up to 32768 bytes of directory blocks;
        // the backup allows 16384 bytes beyond its 32768.
        assertThat(info.getArchive()).isBetween(131072L, 131072L + 32768);
        assertThat(info.getBackup()).isBetween(32768L, 32768L + 16384);
        assertThat(info.getTotalSize()).isGreaterThan(info.getUsedSize()).isPositive();
    }

    @Test
    void reportsS3SizesOfTheArchiveAndBackupPrefixes() {
        GetStorageInfoResponse info = agent().getStorageInfo(GetStorageInfoRequest.newBuilder()
                .setStorageType(BackupStorageType.S3).addAllStorageConfig(params(s3Params("sizes"))).build());

        assertThat(info.getAvailable()).isTrue();
        // Archive is 100 + 50 from the two archive/ keys; the used size of 187 also counts the 7
        // bytes under other/, and for S3 the total equals the used size.
        assertThat(info.getArchive()).isEqualTo(150);
        assertThat(info.getBackup()).isEqualTo(30);
        assertThat(info.getUsedSize()).isEqualTo(187);
        assertThat(info.getTotalSize()).isEqualTo(187);
    }

    @Test
    void checkedPosixStorageIsAvailableOnlyOnANetworkFilesystemType() throws Exception {
        Path repo = tempDir("fs-type");
        FsAvailabilityProperties settings = new FsAvailabilityProperties();
        settings.setStorageInfoEnabled(true);
        settings.setCheckFsAvailability(true);
        settings.setNetworkFsTypes(List.of("nfs", "nfs4", "cifs"));

        // The temp directory's filesystem type is expected to be absent from this network list, so
        // the checked storage is unavailable.
        assertThat(storageInfo(settings, repo).getAvailable()).isFalse();

        // With the directory's own filesystem type listed, the same path becomes available.
        settings.setNetworkFsTypes(List.of(Files.getFileStore(repo).type()));
        assertThat(storageInfo(settings, repo).getAvailable()).isTrue();
    }

    @Test
    void disabledStorageInfoGivesAFixedReplyWithoutTouchingTheStorage() {
        FsAvailabilityProperties settings = new FsAvailabilityProperties();
        settings.setStorageInfoEnabled(false);
        settings.setCheckFsAvailability(true);
        settings.setNetworkFsTypes(List.of("nfs"));

        // The path does not exist, so any real lookup would fail; a success here shows the storage
        // was not read.
        GetStorageInfoResponse info = storageInfo(settings, Path.of("/nonexistent/repo"));

        assertThat(info.getAvailable()).isTrue();
        assertThat(info.getUsedSize()).isZero();
        // The fixed reply: available, nothing used, and a total of 1_000_000_000 bytes.
        assertThat(info.getTotalSize()).isEqualTo(1_000_000_000L);
    }

    @Test
    void savesACertificateAndReadsItsDetails() throws Exception {
        Headers headers = headers();
        // Saving is asynchronous: the call returns at once and the result arrives later under the
        // operation id.
        agent().saveS3SslCertificate(SaveS3SslCertificateRequest.newBuilder().setHeaders(headers)
                .setFilename("saved.pem").setCertificate(CERTIFICATE).build());

        assertThat(MANAGER.awaitResponse(headers.getOperationId()).getSuccess()).isTrue();
        // The file is written under the configured certificate directory with its content
        // unchanged.
        assertThat(Path.of(certificates.getDirectoryPath(), "saved.pem")).hasContent(CERTIFICATE);
        GetS3CaCertResponse details = agent().getS3SslCertificatesDetails(
                GetS3SslCertificatesDetailsRequest.newBuilder().setFilename("saved.pem").build());
        // The details come from parsing the saved file; issuer equals subject for this self-signed
        // certificate, and the validity bounds are compared in epoch milliseconds.
        assertThat(details.getSubject()).isEqualTo("CN=test s3 ca,O=adbm");
        assertThat(details.getIssuer()).isEqualTo(details.getSubject());
        assertThat(details.getNotBefore()).isEqualTo(Instant.parse("2026-12-16T12:51:31Z").toEpochMilli());
        assertThat(details.getNotAfter()).isEqualTo(Instant.parse("2126-11-22T12:51:31Z").toEpochMilli());
    }

    @Test
    void failsTheDetailsOfAnUnknownCertificateFile() {
        // A missing file surfaces as a gRPC INTERNAL status whose message starts with the
        // exception's simple name and includes the file name.
        assertThatThrownBy(() -> agent().getS3SslCertificatesDetails(
                GetS3SslCertificatesDetailsRequest.newBuilder().setFilename("missing.pem").build()))
                .isInstanceOf(StatusRuntimeException.class)
                .hasMessageStartingWith("INTERNAL: NoSuchFileException")
                .hasMessageContaining("missing.pem");
    }

    @Test
    void copiesACertificateToTheSegmentHosts() throws Exception {
        // The file must exist in the certificate directory before the copy job runs.
        Path certificate = Path.of(certificates.getDirectoryPath(), "copied.pem");
        Files.createDirectories(certificate.getParent());
        Files.writeString(certificate, CERTIFICATE);
        Headers headers = headers();

        agent().copyS3Certificate(CopyS3CertificateRequest.newBuilder().setHeaders(headers).setFilename("copied.pem").build());

        AdbmGrpcResponse response = MANAGER.awaitResponse(headers.getOperationId());
        assertThat(response.getSuccess()).isTrue();
        // The out field lists each copy as source -> target, and here both are the same path.
        assertThat(new JsonObject(response.getJsonBody()).getString("out")).contains(certificate + " -> " + certificate);
        // The third recorded command is the gpsync call, which ends with the certificate path
        // single-quoted after '=:'.
        assertThat(response.getCommands(2).getCommand()).startsWith("gpsync -v -f ").endsWith("=:'" + certificate + "'");
    }

    @Test
    void listsTheConfigFilesForBackupFromSettingsOrTheListFile() throws Exception {
        GetConfigFilesForBackupResponse defaults = agent().getConfigFilesForBackup(Empty.getDefaultInstance());

        // Without a list file the three defaults apply to the master and to the mirror segments.
        assertThat(defaults.getOnMasterList()).containsExactly("postgresql.conf", "pg_hba.conf", "postgresql.auto.conf");
        assertThat(defaults.getOnMirrorSegmentsList()).containsExactly("postgresql.conf", "pg_hba.conf", "postgresql.auto.conf");

        // The list file lives under the ADBM_BASE_DIR environment directory, and when present it
        // replaces the defaults.
        Path listFile = Path.of(System.getenv("ADBM_BASE_DIR"), "dr", "backup-files.yaml");
        Files.createDirectories(listFile.getParent());
        Files.writeString(listFile, "onMaster: [pg_hba.conf, pg_ident.conf]\nonPrimarySegments: [postgresql.conf]\n");
        try {
            GetConfigFilesForBackupResponse listed = agent().getConfigFilesForBackup(Empty.getDefaultInstance());

            assertThat(listed.getOnMasterList()).containsExactly("pg_hba.conf", "pg_ident.conf");
            assertThat(listed.getOnPrimarySegmentsList()).containsExactly("postgresql.conf");
            // A role the YAML omits gets an empty list, not the defaults.
            assertThat(listed.getOnMirrorSegmentsList()).isEmpty();
        } finally {
            // Deleted in finally so later tests see the defaults again.
            Files.delete(listFile);
        }
    }

    private Map<Integer, VerifyStoragesAccessResult> verifyAccess(BackupRepositoryStorage... storages) throws Exception {
        // Fresh headers give this job its own operation id for awaitResponse.
        Headers headers = headers();
        agent().verifyStorageAccess(VerifyStorageRequest.newBuilder().setHeaders(headers)
                .addAllStorage(List.of(storages)).build());
        AdbmGrpcResponse response = MANAGER.awaitResponse(headers.getOperationId());
        // The job as a whole succeeds even when single storages fail, because each result carries
        // its own success flag.
        assertThat(response.getSuccess()).isTrue();
        List<VerifyStoragesAccessResult> results =
                jsonMapper.readValue(response.getJsonBody(), VerifyStoragesAccessResponse.class).getResults();
        // Results are keyed by storage id, and Collectors.toMap throws IllegalStateException if
        // two results share an id.
        return results.stream().collect(Collectors.toMap(VerifyStoragesAccessResult::getStorageId, Function.identity()));
    }

    @SuppressWarnings("unchecked")
    private GetStorageInfoResponse storageInfo(FsAvailabilityProperties settings, Path path) {
        // The mocked message supplies the request and records the reply, so no event bus is
        // involved.
        Message<GetStorageInfoRequest> message = mock(Message.class);
        when(message.body()).thenReturn(GetStorageInfoRequest.newBuilder()
                .setStorageType(BackupStorageType.POSIX).addAllStorageConfig(params(Map.of("path", path.toString()))).build());
        new GetStorageInfoHandler(bashCommandExecutor, jsonMapper, s3Client, certificates, settings, posixStorageProperties)
                .handle(message);
        ArgumentCaptor<Object> reply = ArgumentCaptor.forClass(Object.class);
        // verify fails the test unless handle replied exactly once, and the captured reply is cast
        // to the response type.
        verify(message).reply(reply.capture());
        return (GetStorageInfoResponse) reply.getValue();
    }

    private static Map<String, String> s3Params(String bucket) {
        // path /repo is the key prefix inside the bucket, and TLS verification is off for the
        // plain-HTTP endpoint; the nine pairs fit within the ten that Map.of accepts.
        return Map.of("bucket", bucket, "endpoint", S3_ENDPOINT, "region", "us-east-1", "key", "test-key",
                "keySecret", "test-secret", "uriType", "path", "isTlsVerificationRequired", "false", "path", "/repo",
                "calculateRequestCheckSum", "WHEN_REQUIRED");
    }

    private static BackupRepositoryStorage storage(int id, BackupStorageType type, Map<String, String> params) {
        // Each map entry becomes one name/value config parameter.
        return BackupRepositoryStorage.newBuilder().setStorageId(id).setStorageType(type).addAllStorageConfig(params(params)).build();
    }

    private static List<BackupRepositoryStorageConfigParam> params(Map<String, String> params) {
        // Map.of has no defined iteration order, so the order of the parameters is unspecified.
        return params.entrySet().stream()
                .map(e -> BackupRepositoryStorageConfigParam.newBuilder().setName(e.getKey()).setValue(e.getValue()).build())
                .toList();
    }

    private static void write(Path file, int size) throws Exception {
        // Random content fills the file to exactly size bytes, after its parent directories are
        // created.
        byte[] data = new byte[size];
        new Random().nextBytes(data);
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }
}
