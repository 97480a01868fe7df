/*
 * Holds at most one migration between calls. createMigration builds it from the model and the data
 * source's introspection, and until then every other call throws MigratorException. Execute,
 * commit and revert pass the stored migration the data source and the injected source processor
 * factory.
 */
package com._1c.dmf.internal.migrator;

import com._1c.dmf.internal.migrator.migration.IMigration;
import com._1c.dmf.internal.migrator.migration.IMigrationFactory;
import com._1c.dmf.migrator.ControlResult;
import com._1c.dmf.migrator.IMigrator;
import com._1c.dmf.migrator.MigratorException;
import com._1c.dmf.model.migration.MigrationModel;
import com._1c.dmf.sourceframework.ISourceProcessorFactory;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com.google.inject.Inject;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Implementation of the migrator. It keeps the migration built by createMigration, with the temporary names planned
 * on the database as it was then, for the other calls until deleteMigration.
 */
public class Migrator implements IMigrator {

    @Inject
    private IMigrationFactory migrationFactory;
    @Inject
    private ISourceProcessorFactory sourceProcessorFactory;

    @Nullable
    private IMigration migration;

    @Override
    public void createMigration(ISqlDataSource dataSource, MigrationModel model) {
        // Replaces any migration created before, without reverting or clearing it.
        migration = migrationFactory.createMigration(model, dataSource.getIntrospection());
    }

    @Override
    public List<ControlResult> executeMigration(ISqlDataSource dataSource) {
        return getMigration().execute(dataSource, sourceProcessorFactory);
    }

    /**
     * The clear runs only after the commit succeeded.
     */
    @Override
    public void commitMigration(ISqlDataSource dataSource) {
        IMigration created = getMigration();
        created.commit(dataSource, sourceProcessorFactory);
        // If commit throws, this line is skipped. The migration also stays stored after a
        // successful commit, until deleteMigration.
        created.clear(dataSource, sourceProcessorFactory);
    }

    @Override
    public void revertMigration(ISqlDataSource dataSource) {
        getMigration().revert(dataSource, sourceProcessorFactory);
    }

    @Override
    public void deleteMigration(ISqlDataSource dataSource) {
        // Called only for its check, so deleting when nothing was created fails like the other
        // calls.
        getMigration();
        // From here on, every call except createMigration fails again.
        migration = null;
    }

    private IMigration getMigration() {
        if (migration == null) {
            throw new MigratorException(IMessagesList.Messages.migration_is_not_created());
        }
        return migration;
    }
}
