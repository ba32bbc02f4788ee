package io.arenadata.adbm.agent.factory;

import io.arenadata.adbm.agent.factory.dto.PgBackRestConfigParameter;

public interface PgBackRestConfigFileGenerator {

    /**
     * Writes the pgBackRest configuration file at the parameter's config path, replacing any
     * existing file.
     */
    void create(PgBackRestConfigParameter configParameter);
}
