/*
 * Defines the four stages of a migration: execute, commit, revert and clear. Each stage is given
 * the SQL data source and a factory for source processors.
 */
package com._1c.dmf.internal.migrator.migration;

import com._1c.dmf.migrator.ControlResult;
import com._1c.dmf.sourceframework.ISourceProcessorFactory;
import com._1c.dmf.sqlframework.ISqlDataSource;

import java.io.Serializable;
import java.util.List;

/**
 * Represents steps required to migrate system to the new version
 */
public interface IMigration extends Serializable {

    /**
     * Only this stage hands back the control results gathered by its steps.
     */
    List<ControlResult> execute(ISqlDataSource sqlDataSource, ISourceProcessorFactory sourceProcessorFactory);

    void commit(ISqlDataSource sqlDataSource, ISourceProcessorFactory sourceProcessorFactory);

    void revert(ISqlDataSource sqlDataSource, ISourceProcessorFactory sourceProcessorFactory);

    void clear(ISqlDataSource sqlDataSource, ISourceProcessorFactory sourceProcessorFactory);

}
