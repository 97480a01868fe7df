/*
 * Checks, without a SQL Server, that the Guice module built for DbmsType.MSSQL binds
 * IMigrationStepFactory to the MS SQL factory. It also checks what that factory's clustered-index
 * change step sends to the connection. ISqlConnection and IDatabaseIntrospection are both dynamic
 * proxies. The connection renders each operator it receives to MS SQL text and records it, and the
 * introspection answers every call with the same two existing indexes. The recorded statements are
 * then compared with the single one expected.
 */
package com._1c.dmf.internal.migrator;

import static com._1c.dmf.sql.SqlIdentifier.name;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com._1c.dmf.internal.migrator.migration.ClusteredIndexInfo;
import com._1c.dmf.internal.migrator.migration.IMigrationStepFactory;
import com._1c.dmf.internal.migrator.migration.MigrationContext;
import com._1c.dmf.internal.migrator.migration.mssql.MsSqlMigrationStepFactory;
import com._1c.dmf.internal.sourceframework.SourceProcessorFactory;
import com._1c.dmf.internal.sqlframework.SqlRenderer;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sqlframework.DbmsType;
import com._1c.dmf.sqlframework.IDatabaseIntrospection;
import com._1c.dmf.sqlframework.ISqlConnection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * MS SQL Server cannot run here: what the module binds for it, and the SQL its clustered-index step would run.
 */
class MigratorModuleTest {

    private static final SqlIdentifier TABLE = name("_Reference1");
    private static final List<SqlIdentifier> KEY = ImmutableList.of(name("_IDRRef"));

    /**
     * The database has "_Reference1_ByID" non-clustered and "_Reference1_Descr" clustered: only the first is
     * rebuilt, with DROP_EXISTING and without its filegroup.
     */
    @Test
    void msSqlStepFactoryRebuildsAnIndexThatIsNotClustered() {
        // The injector is built only for this lookup; the instance check pins the MS SQL binding.
        IMigrationStepFactory stepFactory = Guice.createInjector(new MigratorModule(DbmsType.MSSQL))
                .getInstance(IMigrationStepFactory.class);
        assertInstanceOf(MsSqlMigrationStepFactory.class, stepFactory);

        List<String> executed = new ArrayList<>();
        // args[0] is cast to SqlOperator, so every call the step makes on the connection must pass
        // the operator first. Rendering uses an empty parameter map, and the text is appended in
        // call order.
        ISqlConnection connection = (ISqlConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ISqlConnection.class }, (proxy, method, args) -> executed.add(SqlRenderer
                        .of(DbmsType.MSSQL).render((SqlOperator) args[0], ImmutableMap.of()).getText()));
        // Whatever method the step calls, the answer is the same list. By the test's description,
        // _Reference1_ByID is unique and not clustered, and _Reference1_Descr is not unique and
        // clustered, both keyed on _IDRRef with the default tablespace.
        IDatabaseIntrospection introspection = (IDatabaseIntrospection) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { IDatabaseIntrospection.class },
                (proxy, method, args) -> ImmutableList.of(
                        SqlOperators.createIndex(name("_Reference1_ByID"), TABLE, true, false, KEY, ""),
                        SqlOperators.createIndex(name("_Reference1_Descr"), TABLE, false, true, KEY, "")));

        // The third argument of clusteredIndexInfo is uniqueness, which is why the statement for
        // _Reference1_ByID says UNIQUE. Both entries ask for filegroup fg1. The context joins the
        // proxy connection, the proxy introspection and a source processor built on the same
        // connection.
        stepFactory.createChangeClusteredIndexes(ImmutableList.of(
                        ClusteredIndexInfo.clusteredIndexInfo(name("_Reference1_ByID"), TABLE, true, KEY, "fg1"),
                        ClusteredIndexInfo.clusteredIndexInfo(name("_Reference1_Descr"), TABLE, false, KEY, "fg1")))
                .run(MigrationContext.migrationContext(connection, introspection,
                        new SourceProcessorFactory().create(connection)));
        // Comparing the whole list also proves that nothing was recorded for _Reference1_Descr and
        // that no other statement went through the connection.
        assertEquals(ImmutableList.of("CREATE UNIQUE CLUSTERED INDEX [_Reference1_ByID] ON [_Reference1] ([_IDRRef])"
                + " WITH (DROP_EXISTING = ON)"), executed);
    }
}
