/*
 * Turns the renderer's three catalog queries into operators. Table and column rows become CREATE
 * TABLE operators, and table, index and key column rows become CREATE INDEX operators. View rows
 * become a list of names. Each query runs through query(), which opens and closes its own
 * connection. The readers expect the result columns in the order they read them, and rows ordered
 * by table, then index, then position.
 */
package com._1c.dmf.internal.sqlframework;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sqlframework.IDatabaseIntrospection;
import com._1c.dmf.sqlframework.SqlExecutionException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Reads the catalog of the default schema on a new connection at every call, so it sees every statement
 * committed before it.
 */
class JdbcDatabaseIntrospection implements IDatabaseIntrospection {

    private final JdbcSqlDataSource dataSource;
    private final SqlRenderer renderer;

    JdbcDatabaseIntrospection(JdbcSqlDataSource dataSource, SqlRenderer renderer) {
        this.dataSource = dataSource;
        this.renderer = renderer;
    }

    @Override
    public Iterable<CreateTableOperator> getTables() {
        // The linked map keeps tables in query order, and each table's columns follow the row
        // order.
        Map<String, List<Column>> tables = new LinkedHashMap<>();
        query(renderer.tablesQuery(), row -> {
            List<Column> columns = tables.computeIfAbsent(row.getString(1), table -> new ArrayList<>());
            // A null column name marks a table with no columns, so the table is kept with an empty
            // column list.
            if (row.getString(2) != null) {
                columns.add(SqlOperators.column(SqlIdentifier.name(row.getString(2)), row.getString(3)));
            }
        });
        return tables.entrySet().stream()
                .map(table -> SqlOperators.createTable(SqlIdentifier.name(table.getKey()), "", table.getValue()))
                .collect(Collectors.toList());
    }

    @Override
    public Iterable<CreateIndexOperator> getIndexes() {
        // The key joins table and index name, since two tables may hold indexes of the same name.
        // The unique and clustered flags come from the first row of each index.
        Map<List<String>, boolean[]> flags = new LinkedHashMap<>();
        Map<List<String>, List<SqlIdentifier>> columns = new LinkedHashMap<>();
        query(renderer.indexesQuery(), row -> {
            List<String> tableAndIndex = List.of(row.getString(1), row.getString(2));
            flags.putIfAbsent(tableAndIndex, new boolean[] { row.getBoolean(3), row.getBoolean(4) });
            List<SqlIdentifier> indexColumns = columns.computeIfAbsent(tableAndIndex, index -> new ArrayList<>());
            // A key part with no named column comes back null and is left out of the index's
            // column list.
            if (row.getString(5) != null) {
                indexColumns.add(SqlIdentifier.name(row.getString(5)));
            }
        });
        return flags.entrySet().stream()
                .map(index -> SqlOperators.createIndex(SqlIdentifier.name(index.getKey().get(1)),
                        SqlIdentifier.name(index.getKey().get(0)), index.getValue()[0], index.getValue()[1],
                        columns.get(index.getKey()), ""))
                .collect(Collectors.toList());
    }

    @Override
    public Iterable<String> getViewNames() {
        List<String> views = new ArrayList<>();
        query(renderer.viewsQuery(), row -> views.add(row.getString(1)));
        return views;
    }

    private void query(String sql, RowReader reader) {
        // The result set, statement and connection close in reverse order, whether reading
        // succeeds or fails.
        try (Connection connection = dataSource.openConnection();
             Statement statement = connection.createStatement();
             ResultSet row = statement.executeQuery(sql)) {
            while (row.next()) {
                reader.read(row);
            }
        } catch (SQLException e) {
            throw new SqlExecutionException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /**
     * Unlike the java.util.function types, read may throw SQLException, which query() wraps
     * together with the SQL text.
     */
    private interface RowReader {
        void read(ResultSet row) throws SQLException;
    }
}
