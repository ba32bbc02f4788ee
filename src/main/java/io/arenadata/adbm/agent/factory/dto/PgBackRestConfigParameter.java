package io.arenadata.adbm.agent.factory.dto;

import ADBM.agent.ApplyBackupConfigRequest;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class PgBackRestConfigParameter {
    private final ApplyBackupConfigRequest request;
    private final String configPath;
    /**
     * Directory that relative S3 CA file names resolve against.
     */
    private final String s3CertPath;
    private final boolean isTemp;
}
