/*
 * Declares a client for pgBackRest commands with one method per command. Each method takes its own
 * request DTO and returns a response DTO. Results come back as plain values rather than futures,
 * so a caller holds the response once the call returns. Implementations decide how requests become
 * commands.
 */
package io.arenadata.adbm.agent.pgbackrest.client;

import io.arenadata.adbm.agent.pgbackrest.dto.request.CheckStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CleanupBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CreateStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.RepositoryListRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.ResumeBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StanzaDeleteRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyRestorePointRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.BaseResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CheckStanzaResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CleanupBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CreateStanzaResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.RepositoryListResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.ResumeBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartRestoreResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.TerminateResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.VerifyBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.VerifyRestorePointResponse;

/**
 * Client for pgBackRest commands
 */
public interface PgBackRestClient {
    CreateStanzaResponse createStanza(CreateStanzaRequest request);

    CheckStanzaResponse checkStanza(CheckStanzaRequest request);

    StartBackupResponse backup(StartBackupRequest request);

    /**
     * Called stop but takes a TerminateRequest and returns a TerminateResponse.
     */
    TerminateResponse stop(TerminateRequest request);

    /**
     * Called start but takes a ResumeBackupRequest and returns a ResumeBackupResponse.
     */
    ResumeBackupResponse start(ResumeBackupRequest request);

    GetBackupInfoResponse info(GetBackupInfoRequest request);

    StartRestoreResponse restore(StartRestoreRequest request);

    /**
     * The method is named expire, while its request and response types are named for cleanup.
     */
    CleanupBackupResponse expire(CleanupBackupRequest request);

    /**
     * This overload and the next share the name verify, and the compiler picks between them by the
     * static type of the request argument.
     */
    VerifyRestorePointResponse verify(VerifyRestorePointRequest request);

    VerifyBackupResponse verify(VerifyBackupRequest request);

    /**
     * Unlike the other methods, it returns the general BaseResponse rather than a type specific to
     * the command.
     */
    BaseResponse stanzaDelete(StanzaDeleteRequest request);

    /**
     * Returns a RepositoryListResponse for the given RepositoryListRequest; what the listing
     * contains is left to the implementation.
     */
    RepositoryListResponse repositoryList(RepositoryListRequest request);
}
