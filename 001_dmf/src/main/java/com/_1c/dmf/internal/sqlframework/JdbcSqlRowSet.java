/*
 * Wraps one open query result. next moves the cursor, and the typed getters of JdbcSqlRow read the
 * current row through getValue. detachRow copies that row into a DetachedRow that stays readable
 * after the cursor moves or the set closes. The label map is built once in of and shared by the
 * row set and every detached row.
 */
package com._1c.dmf.internal.sqlframework;

import com._1c.dmf.sql.IDetachedSqlRow;
import com._1c.dmf.sql.ISqlRowSet;
import com._1c.dmf.sqlframework.SqlExecutionException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * A result set and its statement; both are closed with it.
 */
class JdbcSqlRowSet extends JdbcSqlRow implements ISqlRowSet {

    private final Statement statement;
    private final ResultSet resultSet;
    /**
     * This holds the same map as the superclass, kept here so it can be handed to detached rows.
     */
    private final Map<String, Integer> labels;
    private final int columnCount;

    private JdbcSqlRowSet(Statement statement, ResultSet resultSet, Map<String, Integer> labels, int columnCount) {
        super(labels);
        this.statement = statement;
        this.resultSet = resultSet;
        this.labels = labels;
        this.columnCount = columnCount;
    }

    /**
     * Columns are found by their exact label; of equal labels the first one counts.
     */
    static JdbcSqlRowSet of(Statement statement, ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        Map<String, Integer> labels = new HashMap<>();
        // Counting down lets earlier columns overwrite later ones. With label x at columns 2 and
        // 5, 5 is put first and then 2, so x maps to 2.
        for (int i = metaData.getColumnCount(); i > 0; i--) {
            labels.put(metaData.getColumnLabel(i), i);
        }
        return new JdbcSqlRowSet(statement, resultSet, labels, metaData.getColumnCount());
    }

    @Override
    public boolean next() {
        try {
            return resultSet.next();
        } catch (SQLException e) {
            throw new SqlExecutionException(e.getMessage(), e);
        }
    }

    @Override
    public IDetachedSqlRow detachRow() {
        // The array is one slot longer than the column count so the 1-based index works unchanged.
        // Slot 0 stays empty.
        Object[] values = new Object[columnCount + 1];
        for (int index = 1; index <= columnCount; index++) {
            values[index] = getValue(index);
        }
        return new DetachedRow(labels, values);
    }

    @Override
    protected Object getValue(int index) {
        try {
            Object value = resultSet.getObject(index);
            // A Timestamp is read again as LocalDateTime, the type getDate casts to. Other values
            // pass through as the driver returns them.
            return value instanceof Timestamp ? resultSet.getObject(index, LocalDateTime.class) : value;
        } catch (SQLException e) {
            throw new SqlExecutionException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        // The statement closes after the result set even when closing the result set throws.
        try (Statement closedStatement = statement) {
            resultSet.close();
        } catch (SQLException e) {
            throw new SqlExecutionException(e.getMessage(), e);
        }
    }

    private static class DetachedRow extends JdbcSqlRow implements IDetachedSqlRow {

        private final Object[] values;

        private DetachedRow(Map<String, Integer> labels, Object[] values) {
            super(labels);
            this.values = values;
        }

        @Override
        protected Object getValue(int index) {
            return values[index];
        }
    }
}
