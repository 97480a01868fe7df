/*
 * Presents an iterator of value arrays as a row set whose columns are named by strings. The
 * constructor maps each column name to its index, next() takes the following array, and each row
 * reads values by name through that index map. Rows hold their array directly and do not depend on
 * the row set's position, so getRow and getDetachedRow return the same object.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.List;

/**
 * Набор строк по списку колонок и итератору массивов значений.
 */
public class ServerDataRowSet
        implements IRowSet
{
    private final ImmutableMap<String, Integer> columns;

    private final Iterator<Object[]> data;

    private ServerDataRow currentRow;

    ServerDataRowSet(List<String> columns, Iterator<Object[]> data)
    {
        Preconditions.checkNotNull(columns, "columns must not be null");
        Preconditions.checkNotNull(data, "data must not be null");

        // Position i in the names list is the array index of that column. Names must be distinct,
        // since ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys.
        ImmutableMap.Builder<String, Integer> columnsBuilder = ImmutableMap.builder();
        for (int i = 0; i < columns.size(); i++)
        {
            columnsBuilder.put(columns.get(i), i);
        }
        this.columns = columnsBuilder.build();
        this.data = data;
    }

    @Override
    public boolean next()
    {
        boolean next = data.hasNext();
        // On exhaustion the row is cleared, so getRow then throws SourceException.
        currentRow = next ? new ServerDataRow(this.columns, data.next()) : null;
        return next;
    }

    @Override
    public IRow getRow()
    {
        return getDetachedRow();
    }

    @Override
    public IRow getDetachedRow()
    {
        SourceFrameworkPreconditions.checkCurrentRow(currentRow);
        return currentRow;
    }

    @Override
    public void close()
    {
        // нечего закрывать :)
    }

    private static class ServerDataRow
            implements IRow
    {
        private final ImmutableMap<String, Integer> columns;

        private final Object[] row;

        private ServerDataRow(ImmutableMap<String, Integer> columns, Object[] row)
        {
            Preconditions.checkNotNull(columns, "columns must not be null");
            Preconditions.checkNotNull(row, "row must not be null");

            this.columns = columns;
            this.row = row;
        }

        @Override
        public Object getObject(Object column)
        {
            Preconditions.checkNotNull(column, "column must not be null");
            // Columns here are plain strings, unlike the Column objects used by projection rows.
            // An unknown name throws SourceException.
            SourceFrameworkPreconditions.checkColumnType(column, String.class);
            String columnName = (String)column;

            if (!this.columns.containsKey(columnName))
            {
                throw new SourceException(IMessagesList.Messages.row_does_not_contain_column(columnName));
            }

            return this.row[this.columns.get(columnName)];
        }
    }
}
