/*
 * Wires the migrator for one Guice injector. Each migrator interface is bound to a single
 * implementation: the migration factory, the step factories for control, schema creation, data
 * transfer, index creation, data modification, commit, clear and revert, and the source processor
 * factory. Only the migration step factory is chosen at run time, from the DBMS type given to the
 * constructor, so one module serves one DBMS. Apart from the migrator, the bindings have no scope,
 * so Guice makes a new instance for every injection.
 */
package com._1c.dmf.internal.migrator;

import com._1c.dmf.common.UnexpectedEnumValueException;
import com._1c.dmf.internal.migrator.migration.IMigrationFactory;
import com._1c.dmf.internal.migrator.migration.IMigrationStepFactory;
import com._1c.dmf.internal.migrator.migration.MigrationFactory;
import com._1c.dmf.internal.migrator.migration.mssql.MsSqlMigrationStepFactory;
import com._1c.dmf.internal.migrator.migration.postgresql.PostgresqlMigrationStepFactory;
import com._1c.dmf.internal.migrator.preparation.ClearStepFactory;
import com._1c.dmf.internal.migrator.preparation.CommitStepFactory;
import com._1c.dmf.internal.migrator.preparation.ControlStepFactory;
import com._1c.dmf.internal.migrator.preparation.DataModificationStepFactory;
import com._1c.dmf.internal.migrator.preparation.DataTransferStepFactory;
import com._1c.dmf.internal.migrator.preparation.IClearStepFactory;
import com._1c.dmf.internal.migrator.preparation.ICommitStepFactory;
import com._1c.dmf.internal.migrator.preparation.IControlStepFactory;
import com._1c.dmf.internal.migrator.preparation.IDataModificationStepFactory;
import com._1c.dmf.internal.migrator.preparation.IDataTransferStepFactory;
import com._1c.dmf.internal.migrator.preparation.IIndexCreationStepFactory;
import com._1c.dmf.internal.migrator.preparation.IRevertStepFactory;
import com._1c.dmf.internal.migrator.preparation.ISchemaCreationStepFactory;
import com._1c.dmf.internal.migrator.preparation.IndexCreationStepFactory;
import com._1c.dmf.internal.migrator.preparation.RevertStepFactory;
import com._1c.dmf.internal.migrator.preparation.SchemaCreationStepFactory;
import com._1c.dmf.internal.sourceframework.SourceProcessorFactory;
import com._1c.dmf.migrator.IMigrator;
import com._1c.dmf.sourceframework.ISourceProcessorFactory;
import com._1c.dmf.sqlframework.DbmsType;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Binds the migrator interfaces to their implementations, with the step factory of the DBMS the host names.
 * The migrator is one per injector, since it keeps the migration between calls.
 */
public class MigratorModule extends AbstractModule {

    private final DbmsType dbmsType;

    public MigratorModule(DbmsType dbmsType) {
        // Rejects null when the module is built, before configure ever switches on it.
        checkNotNull(dbmsType, "dbmsType must not be null");
        this.dbmsType = dbmsType;
    }

    @Override
    protected void configure() {
        // Every injection of IMigrator in this injector shares one object, so a migration created
        // through one reference is seen by all the others.
        bind(IMigrator.class).to(Migrator.class).in(Singleton.class);
        bind(IMigrationFactory.class).to(MigrationFactory.class);
        // The only binding that depends on the DBMS; every other binding is the same for
        // PostgreSQL and MS SQL.
        bind(IMigrationStepFactory.class).to(getStepFactoryClass());
        bind(IControlStepFactory.class).to(ControlStepFactory.class);
        bind(ISchemaCreationStepFactory.class).to(SchemaCreationStepFactory.class);
        bind(IDataTransferStepFactory.class).to(DataTransferStepFactory.class);
        bind(IIndexCreationStepFactory.class).to(IndexCreationStepFactory.class);
        bind(IDataModificationStepFactory.class).to(DataModificationStepFactory.class);
        bind(ICommitStepFactory.class).to(CommitStepFactory.class);
        bind(IClearStepFactory.class).to(ClearStepFactory.class);
        bind(IRevertStepFactory.class).to(RevertStepFactory.class);
        bind(ISourceProcessorFactory.class).to(SourceProcessorFactory.class);
    }

    private Class<? extends IMigrationStepFactory> getStepFactoryClass() {
        // Each supported DBMS maps to its own step factory, for example POSTGRESQL to
        // PostgresqlMigrationStepFactory.
        switch (dbmsType) {
            case POSTGRESQL:
                return PostgresqlMigrationStepFactory.class;
            case MSSQL:
                return MsSqlMigrationStepFactory.class;
            default:
                // Any other DbmsType value fails in configure, so creating the injector fails
                // rather than a later migration call.
                throw new UnexpectedEnumValueException(dbmsType);
        }
    }
}
