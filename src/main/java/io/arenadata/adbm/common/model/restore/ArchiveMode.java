package io.arenadata.adbm.common.model.restore;

/**
 * PostgreSQL archive_mode values; the constant name is written to postgresql.conf.
 */
public enum ArchiveMode {
    off
}
