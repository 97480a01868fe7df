/*
 * Runs the migrator end to end against a PostgreSQL server. Each test gets a random schema holding
 * _Reference1 with three rows and two indexes, obtains IMigrator from a Guice injector over
 * MigratorModule, and drives create, execute, commit, revert and delete through it. The model
 * helper builds a migration with every section filled, and the shorter overload leaves the
 * controls, index creation and DML empty. Checks compare a text snapshot of tables, columns,
 * indexes and views from the data source's introspection, and the table rows read over plain JDBC.
 */
package com._1c.dmf.internal.migrator;

import static com._1c.dmf.model.migration.Clear.DeletedObject.deletedObject;
import static com._1c.dmf.model.migration.Clear.clear;
import static com._1c.dmf.model.migration.Commit.ClusteredIndexChanges.clusteredIndexChanges;
import static com._1c.dmf.model.migration.Commit.RenameOperation.renameOperation;
import static com._1c.dmf.model.migration.Commit.commit;
import static com._1c.dmf.model.migration.Control.ControlItem.controlItem;
import static com._1c.dmf.model.migration.Control.control;
import static com._1c.dmf.model.migration.DataModification.dataModification;
import static com._1c.dmf.model.migration.DataTransfer.ColumnTransfer.columnTransfer;
import static com._1c.dmf.model.migration.DataTransfer.InDatabaseTransfer.inDatabaseTransfer;
import static com._1c.dmf.model.migration.DataTransfer.IntraTableTransfer.intraTableTransfer;
import static com._1c.dmf.model.migration.DataTransfer.TransferWithServerProcessing.transferWithServerProcessing;
import static com._1c.dmf.model.migration.DataTransfer.dataTransfer;
import static com._1c.dmf.model.migration.IndexCreation.indexCreation;
import static com._1c.dmf.model.migration.MigrationModel.migrationModel;
import static com._1c.dmf.model.migration.NewIndex.newIndex;
import static com._1c.dmf.model.migration.SchemaCreation.ChangedTable.changedTable;
import static com._1c.dmf.model.migration.SchemaCreation.ClusteredIndex.clusteredIndex;
import static com._1c.dmf.model.migration.SchemaCreation.NewTable.newTable;
import static com._1c.dmf.model.migration.SchemaCreation.schemaCreation;
import static com._1c.dmf.sql.SqlIdentifier.name;
import static com._1c.dmf.sql.expressions.SqlExpressions.column;
import static com._1c.dmf.sql.expressions.SqlExpressions.compare;
import static com._1c.dmf.sql.expressions.SqlExpressions.constant;
import static com._1c.dmf.sql.operators.SqlOperators.from;
import static com._1c.dmf.sql.operators.SqlOperators.item;
import static com._1c.dmf.sql.operators.SqlOperators.join;
import static com._1c.dmf.sql.operators.SqlOperators.select;
import static com._1c.dmf.sql.operators.SqlOperators.table;
import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.internal.sqlframework.JdbcSqlDataSource;
import com._1c.dmf.migrator.ControlResult;
import com._1c.dmf.migrator.IMigrator;
import com._1c.dmf.migrator.InvalidMigrationModelException;
import com._1c.dmf.migrator.MigratorException;
import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.model.migration.Clear;
import com._1c.dmf.model.migration.Commit;
import com._1c.dmf.model.migration.DataTransfer;
import com._1c.dmf.model.migration.MigrationModel;
import com._1c.dmf.model.migration.SchemaCreation;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.columns.SqlColumn;
import com._1c.dmf.sql.DbObjectType;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.expressions.ComparisonSqlCondition.Operator;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sqlframework.DbmsType;
import com._1c.dmf.sqlframework.IDatabaseIntrospection;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com._1c.dmf.sqlframework.SqlExecutionException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;
import com.google.inject.Guice;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The migrator's jobs on PostgreSQL, through the module a host uses, each in a schema of its own. The table
 * "_Reference1" gains the column "_Fld2" through the new table "_Reference1NG", put in its place on commit.
 */
class MigratorTest {

    private static final SqlIdentifier REFERENCE = name("_Reference1");
    private static final SqlIdentifier NEW_REFERENCE = name("_Reference1NG");
    private static final SqlIdentifier ID = name("_IDRRef");
    private static final SqlIdentifier DESCRIPTION = name("_Description");
    private static final SqlIdentifier FLD2 = name("_Fld2");
    /**
     * Named after the aliases id and descr that the sqlSource SELECTs in model give their items,
     * which is how getObject finds them. id comes back as Integer, which the 10 * id cast relies
     * on.
     */
    private static final SqlColumn ID_VALUE = new SqlColumn(name("id"), Integer.class);
    private static final SqlColumn DESCRIPTION_VALUE = new SqlColumn(name("descr"), String.class);

    /**
     * Hyphens are removed so the name is a plain identifier, usable unquoted in CREATE SCHEMA and
     * DROP SCHEMA. The random part keeps tests that share one server apart.
     */
    private final String schemaName = "dmf_test_" + UUID.randomUUID().toString().replace("-", "");
    private String url;
    private ISqlDataSource dataSource;
    private IMigrator migrator;

    /**
     * A schema of its own on the test server (system property dmf.test.jdbcUrl), dropped after the test.
     */
    @BeforeEach
    void createDatabase() throws Exception {
        String baseUrl = System.getProperty("dmf.test.jdbcUrl", "jdbc:postgresql://localhost:5432/test?user=postgres");
        // currentSchema is appended with & or ? depending on whether the URL already has
        // parameters. The default becomes ...?user=postgres&currentSchema=dmf_test_..., so
        // unqualified names on both the JDBC helper and the data source resolve to this schema.
        url = baseUrl + (baseUrl.contains("?") ? "&" : "?") + "currentSchema=" + schemaName;
        dataSource = new JdbcSqlDataSource(url, DbmsType.POSTGRESQL);
        // Ids 1 'one', 2 'two' and 3 NULL give the two transfers in model something to take each.
        // _Reference1_ByID is made the table's cluster index, which state() marks with *.
        sql("CREATE SCHEMA " + schemaName + ";"
                + " CREATE TABLE \"_Reference1\" (\"_IDRRef\" integer NOT NULL, \"_Description\" varchar(50));"
                + " INSERT INTO \"_Reference1\" VALUES (1, 'one'), (2, 'two'), (3, NULL);"
                + " CREATE UNIQUE INDEX \"_Reference1_ByID\" ON \"_Reference1\" (\"_IDRRef\");"
                + " ALTER TABLE \"_Reference1\" CLUSTER ON \"_Reference1_ByID\";"
                + " CREATE INDEX \"_Reference1_Descr\" ON \"_Reference1\" (\"_Description\")");
        // A fresh migrator per test. Every call below passes it the data source explicitly.
        migrator = Guice.createInjector(new MigratorModule(DbmsType.POSTGRESQL)).getInstance(IMigrator.class);
    }

    @AfterEach
    void dropDatabase() throws Exception {
        // CASCADE also drops whatever a migration left behind, such as a half-filled _Reference1NG
        // after a failed run.
        sql("DROP SCHEMA " + schemaName + " CASCADE");
    }

    /**
     * Runs plain SQL in the schema (set-up and checks only).
     *
     * @return the rows of a query, the values of each joined by "|"
     */
    private List<String> sql(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        // Each call opens its own connection on the schema URL, separate from the migrator's data
        // source, and closes it together with the statement.
        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement()) {
            // execute returns true only when the first result is a result set. For set-up scripts
            // and updates the returned list stays empty.
            if (statement.execute(sql)) {
                ResultSet row = statement.getResultSet();
                while (row.next()) {
                    List<String> values = new ArrayList<>();
                    // JDBC columns are 1-based. getString returns null for SQL NULL, and
                    // String.join writes it as "null", so a row (3, NULL) becomes "3|null".
                    for (int i = 1; i <= row.getMetaData().getColumnCount(); i++) {
                        values.add(row.getString(i));
                    }
                    rows.add(String.join("|", values));
                }
            }
        }
        return rows;
    }

    /**
     * The precondition stops at negative ids; rows without a description are filled on this side with a
     * made-up one and _Fld2 = 10 * id, the others by INSERT ... SELECT with 0, raised to 1.50 at the end;
     * the control reports the rows with a made-up description.
     */
    private static MigrationModel model(String fld2Definition) {
        // Traced on the set-up rows: the INSERT ... SELECT takes ids 1 and 2, since _Description
        // <> '' isn't true for the NULL of id 3. The server-side filter takes only id 3, giving
        // 'item 3' and _Fld2 = 10 * 3 = 30, while ids 1 and 2 get 0. CTL's _Fld2 > 0 then finds
        // only 3. The UPDATE joins new and old rows on _Description, which matches 'one' and 'two'
        // but not 'item 3', so those two become 1.50 and id 3 keeps 30. Under numeric(1,0) that 30
        // doesn't fit.
        return migrationModel(
                control(ImmutableList.of(controlItem(ControlStaticInfo.staticInfo("PRE", "Catalog1", new UUID(0, 1)),
                        Sources.sqlSource(select(ImmutableList.of(item(column(null, ID), name("id"))),
                                from(table(REFERENCE, null)), compare(Operator.LESS, column(null, ID), constant(0))),
                                ImmutableList.of()),
                        ImmutableList.of(row -> row.getObject(ID_VALUE))))),
                schemaCreation(ImmutableList.of(newTable(NEW_REFERENCE, "", ImmutableList.of(
                                SqlOperators.column(ID, "integer NOT NULL"), SqlOperators.column(DESCRIPTION, "varchar(50)"),
                                SqlOperators.column(FLD2, fld2Definition)),
                        clusteredIndex(name("_Reference1NG_ByID"), true, ImmutableList.of(ID)))),
                        ImmutableList.of(), ImmutableList.of()),
                dataTransfer(ImmutableList.of(
                        inDatabaseTransfer(NEW_REFERENCE, ImmutableList.of(ID, DESCRIPTION, FLD2), select(ImmutableList.of(
                                        item(column(null, ID), ID), item(column(null, DESCRIPTION), DESCRIPTION),
                                        item(constant(BigDecimal.ZERO), FLD2)), from(table(REFERENCE, null)),
                                compare(Operator.NOT_EQUAL, column(null, DESCRIPTION), constant("")))),
                        transferWithServerProcessing(NEW_REFERENCE, Sources.sqlSource(select(ImmutableList.of(
                                        item(column(null, ID), name("id")), item(column(null, DESCRIPTION), name("descr"))),
                                        from(table(REFERENCE, null)), null), ImmutableList.of()),
                                row -> row.getObject(DESCRIPTION_VALUE) == null, ImmutableList.of(
                                        columnTransfer(ID, row -> constant(row.getObject(ID_VALUE))),
                                        columnTransfer(DESCRIPTION, row -> constant("item " + row.getObject(ID_VALUE))),
                                        columnTransfer(FLD2, row -> constant(
                                                BigDecimal.valueOf(10 * (Integer) row.getObject(ID_VALUE)))))))),
                indexCreation(ImmutableList.of(
                        newIndex(name("_Reference1NG_Descr"), NEW_REFERENCE, false, ImmutableList.of(DESCRIPTION), ""))),
                control(ImmutableList.of(controlItem(ControlStaticInfo.staticInfo("CTL", "Catalog1", new UUID(0, 1)),
                        Sources.sqlSource(select(ImmutableList.of(item(column(null, ID), name("id"))),
                                from(table(NEW_REFERENCE, null)), compare(Operator.GREATER, column(null, FLD2), constant(0))),
                                ImmutableList.of()),
                        ImmutableList.of(row -> row.getObject(ID_VALUE))))),
                dataModification(ImmutableList.of(SqlOperators.update(table(NEW_REFERENCE, name("n")),
                        ImmutableList.of(SqlOperators.assign(FLD2, constant(new BigDecimal("1.50")))),
                        from(join(table(NEW_REFERENCE, name("n")), table(REFERENCE, name("o")), compare(Operator.EQUAL,
                                column(name("n"), DESCRIPTION), column(name("o"), DESCRIPTION))))))),
                commit(ImmutableList.of(
                                renameOperation(DbObjectType.TABLE, null, NEW_REFERENCE, REFERENCE),
                                renameOperation(DbObjectType.INDEX, REFERENCE, name("_Reference1NG_ByID"), name("_Reference1_ByID")),
                                renameOperation(DbObjectType.INDEX, REFERENCE, name("_Reference1NG_Descr"), name("_Reference1_Descr"))),
                        ImmutableList.of(clusteredIndexChanges(
                                newIndex(name("_Reference1_ByID"), REFERENCE, true, ImmutableList.of(ID), ""),
                                newIndex(name("_Reference1_ByID"), REFERENCE, true, ImmutableList.of(ID), "")))),
                clear(ImmutableList.of()));
    }

    private static MigrationModel model(SchemaCreation schemaCreation, DataTransfer dataTransfer, Commit commit,
            Clear clear) {
        // Both control sections, index creation and DML are empty sections, not nulls, as
        // MigrationModel requires.
        return migrationModel(control(ImmutableList.of()), schemaCreation, dataTransfer,
                indexCreation(ImmutableList.of()), control(ImmutableList.of()), dataModification(ImmutableList.of()),
                commit, clear);
    }

    /**
     * Tables with their columns, indexes (* clustered) with their keys, views.
     */
    private String state() {
        IDatabaseIntrospection introspection = dataSource.getIntrospection();
        // One line: each table as name[column definition, ...], then each index as its name, *
        // when clustered, and [key columns], then the list of view names, with all entries joined
        // by spaces. With no views it ends in " []", as the expected strings show.
        return Streams.stream(introspection.getTables())
                .map(table -> table.getTableName().getName() + table.getColumns().stream()
                        .map(column -> column.getName() + " " + column.getDefinition()).collect(Collectors.toList()))
                .collect(joining(" "))
                + " " + Streams.stream(introspection.getIndexes())
                .map(index -> index.getIndexName() + (index.isClustered() ? "*" : "") + index.getColumnNames())
                .collect(joining(" "))
                + " " + introspection.getViewNames();
    }

    private String stateAndRows() throws Exception {
        // Rows are sorted by the first column, so the comparison doesn't depend on the order
        // PostgreSQL returns them in.
        return state() + " " + sql("SELECT * FROM \"_Reference1\" ORDER BY 1");
    }

    private static String results(List<ControlResult> results) {
        // One "code data" entry per result, joined by "; "; a PRE finding for id -1 prints as PRE
        // [[-1]].
        return results.stream().map(result -> result.getStaticInfo().getControlCode() + " " + result.getData())
                .collect(joining("; "));
    }

    @Test
    void createExecuteCommitPutsTheNewTableInPlace() throws Exception {
        // Row -1 gives the precondition source a row to find.
        sql("INSERT INTO \"_Reference1\" VALUES (-1, 'bad')");
        migrator.createMigration(dataSource, model("numeric(10,2) NOT NULL"));
        // Only the PRE finding comes back, and the state shows no _Reference1NG and no views, so
        // execute stopped before schema creation.
        assertEquals("PRE [[-1]]", results(migrator.executeMigration(dataSource)));
        assertEquals("_Reference1[_IDRRef integer NOT NULL, _Description character varying(50)]"
                + " _Reference1_ByID*[_IDRRef] _Reference1_Descr[_Description] []", state());

        // With the offending row gone, the same migration is executed again and now passes the
        // precondition.
        sql("DELETE FROM \"_Reference1\" WHERE \"_IDRRef\" < 0");
        assertEquals("CTL [[3]]", results(migrator.executeMigration(dataSource)));
        migrator.commitMigration(dataSource);
        // _Reference1 is now the former _Reference1NG, with _Fld2 added and its indexes under the
        // old names, _Reference1_ByID still clustered. The rows match the trace in model: 1.50 for
        // ids 1 and 2 from the UPDATE, 30.00 for id 3.
        assertEquals("_Reference1[_IDRRef integer NOT NULL, _Description character varying(50),"
                + " _Fld2 numeric(10,2) NOT NULL] _Reference1_ByID*[_IDRRef] _Reference1_Descr[_Description] []"
                + " [1|one|1.50, 2|two|1.50, 3|item 3|30.00]", stateAndRows());
    }

    @Test
    void createExecuteRevertLeavesTheDatabaseAsItWas() throws Exception {
        // Taken before createMigration, so it covers schema, indexes and rows as the set-up left
        // them.
        String before = stateAndRows();
        migrator.createMigration(dataSource, model("numeric(10,2) NOT NULL"));
        migrator.executeMigration(dataSource);
        // After execute the new table stands beside the old one.
        assertTrue(state().contains("_Reference1NG[_IDRRef"));
        migrator.revertMigration(dataSource);
        // Equality with before shows that no new table, index or changed row remains.
        assertEquals(before, stateAndRows());
    }

    /**
     * A "_Reference1NG" left with its clustered index by an earlier run is dropped with the index and made anew.
     */
    @Test
    void schemaCreationReplacesATableLeftByAnEarlierRun() throws Exception {
        // The leftover table has a single column and a unique index under the name the model gives
        // the clustered index of _Reference1NG.
        sql("CREATE TABLE \"_Reference1NG\" (\"_IDRRef\" integer);"
                + " CREATE UNIQUE INDEX \"_Reference1NG_ByID\" ON \"_Reference1NG\" (\"_IDRRef\")");
        migrator.createMigration(dataSource, model("numeric(10,2) NOT NULL"));
        // Execute gets past schema creation despite the existing names and reaches the control,
        // which reports id 3 as in a normal run.
        assertEquals("CTL [[3]]", results(migrator.executeMigration(dataSource)));
        // The surrounding spaces anchor the match to a whole index entry, and the * shows the
        // index made anew is clustered. The full state is the failure message.
        assertTrue(state().contains(" _Reference1NG_ByID*[_IDRRef] "), state());
    }

    /**
     * _Fld2 = 30 overflows numeric(1,0) after "_Reference1NG" is made and partly filled, before its index; the
     * revert drops what is there and skips what is not.
     */
    @Test
    void deleteAfterAFailedRunForgetsTheMigration() throws Exception {
        // Before createMigration there is no migration to execute, so the migrator refuses with
        // MigratorException.
        assertThrows(MigratorException.class, () -> migrator.executeMigration(dataSource));
        String before = stateAndRows();
        migrator.createMigration(dataSource, model("numeric(1,0) NOT NULL"));
        // Ids 1 and 2 get 0, which fits numeric(1,0), but id 3's 30 doesn't, so execute fails with
        // the SQL layer's SqlExecutionException.
        assertThrows(SqlExecutionException.class, () -> migrator.executeMigration(dataSource));
        migrator.revertMigration(dataSource);
        assertEquals(before, stateAndRows());

        // After deleteMigration there is no migration again, so commit fails the way execute did
        // before createMigration.
        migrator.deleteMigration(dataSource);
        assertThrows(MigratorException.class, () -> migrator.commitMigration(dataSource));
    }

    /**
     * A commit after a stopped execute moves "_Reference1" and its indexes to temporary names, then fails on
     * the missing "_Reference1NG"; the revert renames back only what is under a temporary name.
     */
    @Test
    void revertUndoesWhatAFailedCommitDid() throws Exception {
        // With this row the precondition stops execute, so no _Reference1NG exists when commit
        // runs.
        sql("INSERT INTO \"_Reference1\" VALUES (-1, 'bad')");
        String before = stateAndRows();
        migrator.createMigration(dataSource, model("numeric(10,2) NOT NULL"));
        migrator.executeMigration(dataSource);
        // Commit fails on the missing new table after already moving the old one aside.
        assertThrows(SqlExecutionException.class, () -> migrator.commitMigration(dataSource));
        // The first table in the snapshot is the moved _Reference1, now under a temporary name.
        assertTrue(state().startsWith("TempTableNameOnCommit_1[_IDRRef"));
        migrator.revertMigration(dataSource);
        // Equality with before shows the revert restored the table name, the index names and the
        // cluster mark.
        assertEquals(before, stateAndRows());
    }

    /**
     * "Price" is moved to the next free temporary column name, "Price2" takes its name, and the clear drops
     * the moved column and the deleted one.
     */
    @Test
    void commitReplacesAColumnThroughATemporaryName() throws Exception {
        // TempColumnNameOnCommit_1 is already taken, with value 7, so the migrator must pick
        // another temporary name for Price and leave this column alone.
        sql("CREATE TABLE \"Goods\" (\"id\" integer, \"Price\" integer, \"TempColumnNameOnCommit_1\" integer,"
                + " \"Obsolete\" integer); INSERT INTO \"Goods\" VALUES (1, 5, 7, 9)");
        SqlIdentifier goods = name("Goods");
        // Price2 numeric(10,2) is added to Goods and filled in place from Price. The commit
        // renames Price2 to Price, which already exists, and the clear drops Obsolete.
        migrator.createMigration(dataSource, model(
                schemaCreation(ImmutableList.of(), ImmutableList.of(changedTable(goods,
                        ImmutableList.of(SqlOperators.column(name("Price2"), "numeric(10,2)")))), ImmutableList.of()),
                dataTransfer(ImmutableList.of(intraTableTransfer(table(goods, null),
                        ImmutableList.of(columnTransfer(name("Price2"), column(null, name("Price")))), table(goods, null)))),
                commit(ImmutableList.of(renameOperation(DbObjectType.COLUMN, goods, name("Price2"), name("Price"))),
                        ImmutableList.of()),
                clear(ImmutableList.of(deletedObject(DbObjectType.COLUMN, goods, name("Obsolete"))))));
        migrator.executeMigration(dataSource);
        migrator.commitMigration(dataSource);
        // The remaining columns are id, the untouched TempColumnNameOnCommit_1 and Price with the
        // new type; neither the old Price nor Obsolete is left.
        assertTrue(state().startsWith("Goods[id integer, TempColumnNameOnCommit_1 integer, Price numeric(10,2)] "));
        // Row 1|7|5.00: id 1, the pre-existing 7, and the old price 5 carried over through Price2
        // as numeric(10,2).
        assertEquals(ImmutableList.of("1|7|5.00"), sql("SELECT * FROM \"Goods\""));
    }

    @Test
    void renamesOfATableColumnBeforeTheTableAreRefused() {
        SqlIdentifier goods = name("Goods");
        // The column rename names Goods as its parent, but a later entry renames Goods itself,
        // against Commit's rule that a table's rename comes first. createMigration refuses such a
        // model.
        MigratorException error = assertThrows(InvalidMigrationModelException.class, () -> migrator.createMigration(
                dataSource, model(schemaCreation(ImmutableList.of(), ImmutableList.of(), ImmutableList.of()),
                        dataTransfer(ImmutableList.of()),
                        commit(ImmutableList.of(renameOperation(DbObjectType.COLUMN, goods, name("a"), name("b")),
                                renameOperation(DbObjectType.TABLE, null, goods, name("Items"))), ImmutableList.of()),
                        clear(ImmutableList.of()))));
        // The message lists the offending column names in brackets and names the table by its old
        // name.
        assertEquals("Columns [a] was renamed before table Goods renamed", error.getMessage());
    }
}
