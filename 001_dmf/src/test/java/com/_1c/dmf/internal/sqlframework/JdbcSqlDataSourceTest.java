/*
 * Runs schema and data operators through a JdbcSqlDataSource on a fresh PostgreSQL schema. It
 * checks the outcome through the data source's introspection and by reading rows back. Each test
 * gets its own TestSchema in createSchema and drops it in dropSchema, so tables made by one test
 * never reach another. The tables and indexes helpers flatten the introspection into one string,
 * so a whole snapshot is compared in a single assertEquals. The last test reads the table on a
 * second connection to see only committed data.
 */
package com._1c.dmf.internal.sqlframework;

import static com._1c.dmf.sql.SqlIdentifier.name;
import static com._1c.dmf.sql.expressions.SqlExpressions.column;
import static com._1c.dmf.sql.expressions.SqlExpressions.compare;
import static com._1c.dmf.sql.expressions.SqlExpressions.constant;
import static com._1c.dmf.sql.operators.SqlOperators.from;
import static com._1c.dmf.sql.operators.SqlOperators.item;
import static com._1c.dmf.sql.operators.SqlOperators.select;
import static com._1c.dmf.sql.operators.SqlOperators.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.TestSchema;
import com._1c.dmf.sql.DbObjectType;
import com._1c.dmf.sql.ISqlRowSet;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.expressions.ComparisonSqlCondition.Operator;
import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sqlframework.IDatabaseIntrospection;
import com._1c.dmf.sqlframework.ISqlConnection;
import com._1c.dmf.sqlframework.SqlExecutionException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The operators the migrator runs, on PostgreSQL, and what the introspection sees right after each.
 */
class JdbcSqlDataSourceTest {

    /**
     * Table name shared by the insert and rows helpers and by every test.
     */
    private static final SqlIdentifier T = name("Items");
    /**
     * Column order for insert(id, name); its values list must follow this order.
     */
    private static final List<SqlIdentifier> COLUMNS = ImmutableList.of(name("id"), name("Name"));

    private TestSchema schema;
    private IDatabaseIntrospection introspection;

    @BeforeEach
    void createSchema() throws Exception {
        schema = new TestSchema();
        // Fetched once per test; the assertions below show it reflects later DDL without being
        // fetched again.
        introspection = schema.dataSource.getIntrospection();
    }

    @AfterEach
    void dropSchema() throws Exception {
        schema.close();
    }

    /**
     * Produces text such as "Items[id integer NOT NULL, Name character varying(20)]", with tables
     * joined by "; ". The result is "" when the schema has no tables.
     */
    private String tables() {
        return StreamSupport.stream(introspection.getTables().spliterator(), false)
                .map(t -> t.getTableName().getName() + t.getColumns().stream().map(c -> c.getName() + " " + c.getDefinition())
                        .collect(Collectors.toList()))
                .collect(Collectors.joining("; "));
    }

    /**
     * Produces text such as "Items.Items_ById[id] unique clustered"; each flag is appended only
     * when it is true.
     */
    private String indexes() {
        return StreamSupport.stream(introspection.getIndexes().spliterator(), false)
                .map(i -> i.getTableName().getName() + "." + i.getIndexName() + i.getColumnNames()
                        + (i.isUnique() ? " unique" : "") + (i.isClustered() ? " clustered" : ""))
                .collect(Collectors.joining("; "));
    }

    /**
     * Builds a single-row INSERT into T; a null name becomes constant(null) and is stored as NULL.
     */
    private static SqlOperator insert(int id, String name) {
        return SqlOperators.insert(T, COLUMNS, ImmutableList.of(constant(id), constant(name)));
    }

    /**
     * Reads id and Name of every row of the given table through a rendered SELECT. The aliases
     * equal the column names, so getInteger and getString look the values up by the same
     * identifiers.
     */
    private static List<List<Object>> rows(ISqlConnection connection, SqlIdentifier table) {
        SelectOperator all = select(ImmutableList.of(item(column(null, name("id")), name("id")),
                item(column(null, name("Name")), name("Name"))), from(table(table, null)), null);
        List<List<Object>> rows = new ArrayList<>();
        // The row set is closed before the list is returned; the empty map is passed because the
        // query has no parameters.
        try (ISqlRowSet rowSet = connection.executeQuery(all, ImmutableMap.of())) {
            while (rowSet.next()) {
                // A NULL Name comes back as null in the row list.
                rows.add(Lists.newArrayList(rowSet.getInteger(name("id")), rowSet.getString(name("Name"))));
            }
        }
        return rows;
    }

    @Test
    void schemaOperatorsShowInTheIntrospectionAtOnce() throws Exception {
        try (ISqlConnection connection = schema.dataSource.getSqlConnection()) {
            connection.execute(SqlOperators.createTable(T, "", ImmutableList.of(
                    SqlOperators.column(name("id"), "integer NOT NULL"), SqlOperators.column(name("Name"), "varchar(20)"))));
            // Unique and clustered; on PostgreSQL this becomes CREATE INDEX followed by CLUSTER
            // ON, so the introspection reports both flags.
            connection.execute(SqlOperators.createIndex(name("Items_ById"), T, true, SqlOperators.clustered(),
                    ImmutableList.of(name("id")), ""));
            connection.execute(SqlOperators.createIndex(name("Items_ByName"), T, false, false,
                    ImmutableList.of(name("Name"), name("id")), ""));
            connection.execute(SqlOperators.alterTable(T, ImmutableList.of(
                    SqlOperators.addColumn(name("Qty"), "numeric(10,2)"), SqlOperators.addColumn(name("Gone"), "boolean"))));
            connection.execute(SqlOperators.createView(name("ItemsView"), select(ImmutableList.of(
                    item(column(null, name("id")), name("id"))), from(table(T, null)), null)));
            // PostgreSQL reports varchar(20) as "character varying(20)"; added columns follow the
            // original ones in the order they were added.
            assertEquals("Items[id integer NOT NULL, Name character varying(20), Qty numeric(10,2), Gone boolean]",
                    tables());
            // The column order of a composite index is kept: Name, then id.
            assertEquals("Items.Items_ById[id] unique clustered; Items.Items_ByName[Name, id]", indexes());
            assertEquals(ImmutableList.of("ItemsView"), Lists.newArrayList(introspection.getViewNames()));

            connection.execute(SqlOperators.alterTable(T, SqlOperators.dropColumn(name("Gone"))));
            connection.execute(SqlOperators.rename(DbObjectType.COLUMN, T, name("Qty"), name("Amount")));
            connection.execute(SqlOperators.rename(DbObjectType.INDEX, T, name("Items_ByName"), name("Items_ByTitle")));
            // Indexes keep their names when the table is renamed, so Goods still has Items_ById
            // and Items_ByTitle.
            connection.execute(SqlOperators.rename(DbObjectType.TABLE, T, name("Goods")));
            connection.execute(SqlOperators.rename(DbObjectType.VIEW, name("ItemsView"), name("GoodsView")));
            // PostgreSQL keeps at most one cluster index per table, so moving it to Items_ByTitle
            // clears the flag on Items_ById, as the next-but-one assertion shows.
            connection.execute(SqlOperators.alterTable(name("Goods"), SqlOperators.clusterOn(name("Items_ByTitle"))));
            assertEquals("Goods[id integer NOT NULL, Name character varying(20), Amount numeric(10,2)]", tables());
            assertEquals("Goods.Items_ById[id] unique; Goods.Items_ByTitle[Name, id] clustered", indexes());
            assertEquals(ImmutableList.of("GoodsView"), Lists.newArrayList(introspection.getViewNames()));

            // A UNIQUE constraint creates its own backing index; dropConstraint must remove it for
            // the index snapshot below to list only Items_ById.
            schema.sql("ALTER TABLE \"Goods\" ADD CONSTRAINT \"Goods_Name\" UNIQUE (\"Name\")");
            connection.execute(SqlOperators.alterTable(name("Goods"), SqlOperators.dropConstraint(name("Goods_Name"))));
            connection.execute(SqlOperators.dropIndex(name("Goods"), name("Items_ByTitle")));
            connection.execute(SqlOperators.dropView(name("GoodsView")));
            assertEquals("Goods.Items_ById[id] unique", indexes());
            assertEquals(ImmutableList.of(), Lists.newArrayList(introspection.getViewNames()));
            // Dropping the table also drops its remaining index, so both snapshots become "".
            connection.execute(SqlOperators.dropTable(name("Goods")));
            assertEquals("", tables());
            assertEquals("", indexes());
        }
    }

    @Test
    void dataOperatorsCopyAndUpdateRows() {
        try (ISqlConnection connection = schema.dataSource.getSqlConnection()) {
            for (SqlIdentifier table : ImmutableList.of(T, name("Copy"))) {
                connection.execute(SqlOperators.createTable(table, "", ImmutableList.of(
                        SqlOperators.column(name("id"), "integer"), SqlOperators.column(name("Name"), "varchar(20)"))));
            }
            // Row 3 gets a NULL Name, which the copy below leaves out.
            connection.executeBatch(ImmutableList.of(insert(1, "one"), insert(2, "two"), insert(3, null)));
            // Copies only rows with s.id < 3, so ids 1 and 2 reach Copy, each with the constant
            // "copied" in place of the source name.
            connection.execute(SqlOperators.insert(name("Copy"), COLUMNS, select(ImmutableList.of(
                    item(column(name("s"), name("id")), name("id")), item(constant("copied"), name("Name"))),
                    from(table(T, name("s"))), compare(Operator.LESS, column(name("s"), name("id")), constant(3)))));
            assertEquals(ImmutableList.of(ImmutableList.of(1, "copied"), ImmutableList.of(2, "copied")),
                    rows(connection, name("Copy")));

            // UPDATE ... FROM joins Copy to Items by id and replaces each "copied" with the source
            // name: 1 becomes "one" and 2 becomes "two".
            connection.execute(SqlOperators.update(table(name("Copy"), name("c")),
                    ImmutableList.of(SqlOperators.assign(name("Name"), column(name("s"), name("Name")))),
                    from(SqlOperators.join(table(name("Copy"), name("c")), table(T, name("s")),
                            compare(Operator.EQUAL, column(name("c"), name("id")), column(name("s"), name("id")))))));
            assertEquals(ImmutableList.of(ImmutableList.of(1, "one"), ImmutableList.of(2, "two")),
                    rows(connection, name("Copy")));

            // A failing statement surfaces as SqlExecutionException, not SQLException.
            SqlExecutionException error = assertThrows(SqlExecutionException.class,
                    () -> connection.execute(SqlOperators.dropTable(name("Missing"))));
            // The message carries the rendered SQL text, with the identifier quoted.
            assertTrue(error.getMessage().contains("DROP TABLE \"Missing\""));
        }
    }

    /**
     * The migrator reads a row set while it inserts portions and commits them on the same connection.
     */
    @Test
    void rowSetSurvivesBatchesAndCommitsOnItsConnection() throws Exception {
        try (ISqlConnection connection = schema.dataSource.getSqlConnection()) {
            connection.execute(SqlOperators.createTable(T, "", ImmutableList.of(
                    SqlOperators.column(name("id"), "integer"), SqlOperators.column(name("Name"), "varchar(20)"))));
            connection.executeBatch(ImmutableList.of(insert(1, "a"), insert(2, "b"), insert(3, "c")));
            int read = 0;
            // The query is opened before beginTransaction and stays open across every commit in
            // the loop.
            try (ISqlRowSet rowSet = connection.executeQuery(select(ImmutableList.of(
                    item(column(null, name("id")), name("id"))), from(table(T, null)), null), ImmutableMap.of())) {
                connection.beginTransaction();
                while (rowSet.next()) {
                    read++;
                    // Inserts ids 11, 12 and 13 into the table being read; read ending at 3 shows
                    // the open row set does not return them.
                    connection.executeBatch(ImmutableList.of(insert(rowSet.getInteger(name("id")) + 10, "new")));
                    // The commit and the new beginTransaction inside the loop must not close the
                    // open row set, or the following next() would fail.
                    connection.commit();
                    connection.beginTransaction();
                }
                connection.commit();
            }
            assertEquals(3, read);
            // Runs after the last commit, outside an explicit transaction.
            connection.execute(insert(100, "after commit"));
        }
        try (ISqlConnection other = schema.dataSource.getSqlConnection()) {
            // A second connection sees only committed rows: 3 originals + 3 inserted in the loop +
            // 1 after the commit = 7.
            assertEquals(7, rows(other, T).size());
        }
    }
}
