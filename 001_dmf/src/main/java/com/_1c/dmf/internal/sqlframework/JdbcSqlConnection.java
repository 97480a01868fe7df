/*
 * Renders each operator to SQL text with bound values, then prepares and runs it on the one
 * wrapped connection. Every SQLException becomes a SqlExecutionException that carries the SQL
 * text. beginTransaction turns auto-commit off until commit. commit commits and turns it back on,
 * so statements outside that pair commit one by one.
 */
package com._1c.dmf.internal.sqlframework;

import com._1c.dmf.internal.sqlframework.SqlRenderer.RenderedSql;
import com._1c.dmf.sql.ISqlRowSet;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sqlframework.ISqlConnection;
import com._1c.dmf.sqlframework.SqlExecutionException;
import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A JDBC connection that renders operators with the renderer of its DBMS and binds their values. Queries
 * run with the driver's default fetch size, which reads the whole result at once, so a row set stays
 * readable while other statements run and transactions commit on the connection.
 */
class JdbcSqlConnection implements ISqlConnection {

    private final Connection connection;
    private final SqlRenderer renderer;

    JdbcSqlConnection(Connection connection, SqlRenderer renderer) {
        this.connection = connection;
        this.renderer = renderer;
    }

    @Override
    public ISqlRowSet executeQuery(SelectOperator selectQuery, Map<String, ConstantSqlExpression> params) {
        RenderedSql sql = renderer.render(selectQuery, params);
        try {
            // On success the statement stays open, because the returned row set owns it and closes
            // it with its results.
            PreparedStatement statement = prepare(sql);
            try {
                return JdbcSqlRowSet.of(statement, statement.executeQuery());
            } catch (SQLException | RuntimeException e) {
                // A failed query closes the statement here and rethrows the same exception. A
                // SQLException then reaches the outer catch and is wrapped.
                closeAfterFailure(statement, e);
                throw e;
            }
        } catch (SQLException e) {
            throw error(sql.getText(), e);
        }
    }

    @Override
    public void execute(SqlOperator operator) {
        RenderedSql sql = renderer.render(operator, ImmutableMap.of());
        try (PreparedStatement statement = prepare(sql)) {
            statement.execute();
        } catch (SQLException e) {
            throw error(sql.getText(), e);
        }
    }

    @Override
    public void executeBatch(List<SqlOperator> operators) {
        // Every operator is rendered before anything runs, so a rendering failure stops the batch
        // before any statement executes.
        List<RenderedSql> statements = operators.stream()
                .map(operator -> renderer.render(operator, ImmutableMap.of()))
                .collect(Collectors.toList());
        int start = 0;
        // Consecutive operators with identical text share one prepared statement and run as one
        // batch, each with its own values. Texts A, A, B, A give batches [A, A], [B], [A], in list
        // order. An empty list runs nothing.
        while (start < statements.size()) {
            String text = statements.get(start).getText();
            int end = start;
            while (end < statements.size() && statements.get(end).getText().equals(text)) {
                end++;
            }
            try (PreparedStatement statement = connection.prepareStatement(text)) {
                for (RenderedSql sql : statements.subList(start, end)) {
                    bind(statement, sql.getValues());
                    statement.addBatch();
                }
                statement.executeBatch();
            } catch (SQLException e) {
                // Groups before the failing one have already run.
                throw error(text, e);
            }
            start = end;
        }
    }

    @Override
    public void beginTransaction() {
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw error("BEGIN", e);
        }
    }

    @Override
    public void commit() {
        try {
            connection.commit();
            // Auto-commit goes back on so that later statements commit on their own again.
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw error("COMMIT", e);
        }
    }

    @Override
    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw error("CLOSE", e);
        }
    }

    private PreparedStatement prepare(RenderedSql sql) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql.getText());
        // A statement whose values fail to bind is closed before the failure propagates, since the
        // caller never receives it.
        try {
            bind(statement, sql.getValues());
        } catch (SQLException | RuntimeException e) {
            closeAfterFailure(statement, e);
            throw e;
        }
        return statement;
    }

    private static void closeAfterFailure(PreparedStatement statement, Exception failure) {
        try {
            statement.close();
        } catch (SQLException e) {
            // The close failure is attached as suppressed, so the first failure stays the one
            // reported.
            failure.addSuppressed(e);
        }
    }

    private static void bind(PreparedStatement statement, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == null) {
                // Parameters are 1-based, so value 0 goes to parameter 1. A null is bound with the
                // generic NULL type.
                statement.setNull(i + 1, Types.NULL);
            } else {
                statement.setObject(i + 1, values.get(i));
            }
        }
    }

    private static SqlExecutionException error(String sql, SQLException e) {
        // The message is taken from the next chained exception when there is one, while the whole
        // chain is kept as the cause.
        SQLException cause = e.getNextException() == null ? e : e.getNextException();
        return new SqlExecutionException(cause.getMessage() + " [" + sql + "]", e);
    }
}
