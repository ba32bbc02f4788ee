/*
 * Maps each PgBackRestClient call onto one executor bean. Every call passes the request together
 * with a no-argument constructor reference that serves as the factory for the typed response, and
 * returns whatever the executor yields. Lombok's RequiredArgsConstructor builds a constructor over
 * the twelve final executor fields, so Spring fills each one by type. Restore is the only call
 * that changes the result: it copies the request's mirror flag onto the response. The two verify
 * overloads are told apart at compile time by the request's static type.
 */
package io.arenadata.adbm.agent.pgbackrest.client.impl;

import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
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
import io.arenadata.adbm.agent.pgbackrest.executor.impl.CheckStanzaExecutor;
import io.arenadata.adbm.agent.pgbackrest.executor.impl.CleanupBackupExecutor;
import io.arenadata.adbm.agent.pgbackrest.executor.impl.CreateStanzaExecutor;
import io.arenadata.adbm.agent.pgbackrest.executor.impl.GetBackupInfoExecutor;
import io.arenadata.adbm.agent.pgbackrest.executor.impl.RepositoryListExecutor;
import io.arenadata.adbm.agent.pgbackrest.executor.impl.ResumeBackupExecutor;
import io.arenadata.adbm.agent.pgbackrest.executor.impl.StanzaDeleteExecutor;
import io.arenadata.adbm.agent.pgbackrest.executor.impl.StartBackupExecutor;
import io.arenadata.adbm.agent.pgbackrest.executor.impl.StartRestoreExecutor;
import io.arenadata.adbm.agent.pgbackrest.executor.impl.TerminateExecutor;
import io.arenadata.adbm.agent.pgbackrest.executor.impl.VerifyBackupExecutor;
import io.arenadata.adbm.agent.pgbackrest.executor.impl.VerifyRestorePointExecutor;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Runs each pgBackRest command through its executor; calls block until the command has finished.
 */
@Service
@RequiredArgsConstructor
public class PgBackRestClientImpl implements PgBackRestClient {
    /**
     * There is one executor per command. A new command needs a new final field here so that the
     * generated constructor receives it.
     */
    private final CreateStanzaExecutor createStanzaExecutor;
    private final CheckStanzaExecutor checkStanzaExecutor;
    private final StartBackupExecutor startBackupExecutor;
    private final TerminateExecutor terminateExecutor;
    private final ResumeBackupExecutor resumeBackupExecutor;
    private final GetBackupInfoExecutor getBackupInfoExecutor;
    private final StartRestoreExecutor startRestoreExecutor;
    private final CleanupBackupExecutor cleanupBackupExecutor;
    private final VerifyRestorePointExecutor verifyRestorePointExecutor;
    private final VerifyBackupExecutor verifyBackupExecutor;
    private final StanzaDeleteExecutor stanzaDeleteExecutor;
    private final RepositoryListExecutor repositoryListExecutor;

    @Override
    public CreateStanzaResponse createStanza(CreateStanzaRequest request) {
        // CreateStanzaResponse::new is a factory reference, not an instance: the executor decides
        // when to create the response and which of its fields to fill.
        return createStanzaExecutor.execute(request, CreateStanzaResponse::new);
    }

    @Override
    public CheckStanzaResponse checkStanza(CheckStanzaRequest request) {
        return checkStanzaExecutor.execute(request, CheckStanzaResponse::new);
    }

    @Override
    public StartBackupResponse backup(StartBackupRequest request) {
        return startBackupExecutor.execute(request, StartBackupResponse::new);
    }

    @Override
    public TerminateResponse stop(TerminateRequest request) {
        // stop runs the terminate executor; the force flag is not read here and reaches the
        // executor only inside the request.
        return terminateExecutor.execute(request, TerminateResponse::new);
    }

    @Override
    public ResumeBackupResponse start(ResumeBackupRequest request) {
        // start resumes a backup through the resume executor, so the method name differs from both
        // the request and the executor names.
        return resumeBackupExecutor.execute(request, ResumeBackupResponse::new);
    }

    @Override
    public GetBackupInfoResponse info(GetBackupInfoRequest request) {
        // The request passes through unchanged, even when its stanzaParam is null.
        return getBackupInfoExecutor.execute(request, GetBackupInfoResponse::new);
    }

    @Override
    public StartRestoreResponse restore(StartRestoreRequest request) {
        // The response is kept in a local variable rather than returned directly, because the
        // mirror flag still has to be set on it.
        StartRestoreResponse response = startRestoreExecutor.execute(request, StartRestoreResponse::new);
        // The flag is copied after the executor returns, so it comes from the request and never
        // from the command's output; the executor's own work cannot see it on the response.
        response.setMirror(request.isMirror());
        return response;
    }

    @Override
    public CleanupBackupResponse expire(CleanupBackupRequest request) {
        return cleanupBackupExecutor.execute(request, CleanupBackupResponse::new);
    }

    @Override
    public VerifyRestorePointResponse verify(VerifyRestorePointRequest request) {
        // This overload takes the restore-point request, and only a value of static type
        // VerifyRestorePointRequest resolves to it.
        return verifyRestorePointExecutor.execute(request, VerifyRestorePointResponse::new);
    }

    @Override
    public VerifyBackupResponse verify(VerifyBackupRequest request) {
        // This overload takes the backup request; a backup verify never reaches the restore-point
        // executor.
        return verifyBackupExecutor.execute(request, VerifyBackupResponse::new);
    }

    @Override
    public BaseResponse stanzaDelete(StanzaDeleteRequest request) {
        // Stanza deletion has no response subclass, so the factory builds a plain BaseResponse.
        return stanzaDeleteExecutor.execute(request, BaseResponse::new);
    }

    @Override
    public RepositoryListResponse repositoryList(RepositoryListRequest request) {
        // The path relative to the repository travels inside the request; this method adds no
        // options of its own.
        return repositoryListExecutor.execute(request, RepositoryListResponse::new);
    }
}
