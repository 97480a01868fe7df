/*
 * Produces rows whose named columns are computed from base rows by functions. The row set passes
 * next() and close() straight to the base set. getRow wraps the base's current row, so every
 * column read runs its function again on that row. getDetachedRow runs all functions once on a
 * detached base row and stores the results. Both row kinds look columns up by Column.getName().
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.columns.Column;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

public class ProjectionSourceEngine
        implements ISourceEngine
{
    private final ISourceEngine source;

    /**
     * Maps each column name to the function that computes it from a base row. The map passed in is
     * kept as given and shared by every row set and row of this engine.
     */
    private final Map<String, Function<IRow, Object>> columns;

    public ProjectionSourceEngine(ISourceEngine source, Map<String, Function<IRow, Object>> columns)
    {
        Preconditions.checkNotNull(source, "source must not be null");
        Preconditions.checkNotNull(columns, "columns must not be null");

        this.source = source;
        this.columns = columns;
    }

    @Override
    public IRowSet getRowSet(@Nullable IRow externalRow)
    {
        return new ProjectionRowSet(source.getRowSet(externalRow));
    }

    private class ProjectionRowSet
            implements IRowSet
    {
        private final IRowSet rowSet;

        private ProjectionRowSet(IRowSet rowSet)
        {
            Preconditions.checkNotNull(rowSet, "rowSet must not be null");
            this.rowSet = rowSet;
        }

        @Override
        public boolean next()
        {
            return rowSet.next();
        }

        @Override
        public IRow getRow()
        {
            // A new wrapper is created on each call. Values are computed at each getObject call,
            // not when the wrapper is created.
            return new ProjectionRow(rowSet.getRow());
        }

        @Override
        public IRow getDetachedRow()
        {
            // Maps.transformValues returns a lazy view; copying it into a HashMap is what runs
            // each function here. Unlike an ImmutableMap, a HashMap accepts the null results.
            IRow row = rowSet.getDetachedRow();
            // Evaluates every projection once, eagerly, against the detached base row, so the
            // result no longer depends on the row set. A projection may give null, as SQL data does.
            return new DetachedProjectionRow(Collections.unmodifiableMap(
                new HashMap<>(Maps.transformValues(columns, projection -> projection.apply(row)))));
        }

        @Override
        public void close()
        {
            rowSet.close();
        }
    }

    private class ProjectionRow
            implements IRow
    {
        private final IRow row;

        private ProjectionRow(IRow row)
        {
            Preconditions.checkNotNull(row, "row must not be null");
            this.row = row;
        }

        @Override
        public Object getObject(Object column)
        {
            Preconditions.checkNotNull(column, "column must not be null");
            SourceFrameworkPreconditions.checkColumnType(column, Column.class);
            String columnName = ((Column)column).getName();

            // Checking the key first turns an unknown name into a SourceException. A known name
            // runs its function again on every call.
            if (!columns.containsKey(columnName))
            {
                throw new SourceException(IMessagesList.Messages.row_does_not_contain_column(columnName));
            }

            return columns.get(columnName).apply(row);
        }
    }

    private static class DetachedProjectionRow
            implements IRow
    {
        private final Map<String, Object> data;

        private DetachedProjectionRow(Map<String, Object> data)
        {
            this.data = data;
        }

        @Override
        public Object getObject(Object column)
        {
            Preconditions.checkNotNull(column, "column must not be null");
            SourceFrameworkPreconditions.checkColumnType(column, Column.class);
            String columnName = ((Column)column).getName();

            // containsKey, rather than a null test, separates an unknown column, which throws,
            // from a column whose stored value is null, which is returned.
            if (!data.containsKey(columnName))
            {
                throw new SourceException(IMessagesList.Messages.row_does_not_contain_column(columnName));
            }

            return data.get(columnName);
        }
    }
}
