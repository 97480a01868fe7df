/*
 * Serves a fixed table of rows, given as column names and value arrays, through ServerDataRowSet.
 * The external row is ignored, and each getRowSet call starts a new iterator over the same list,
 * so each row set is independent and starts from the first row.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nullable;

public class FixedDataSourceEngine
        implements ISourceEngine
{

    private final ImmutableList<String> columns;

    private final ImmutableList<Object[]> data;

    public FixedDataSourceEngine(ImmutableList<String> columns, ImmutableList<Object[]> data)
    {
        Preconditions.checkNotNull(columns, "rowSet must not be null");
        Preconditions.checkNotNull(data, "rowSet must not be null");

        this.columns = columns;
        this.data = data;
    }

    @Override
    public IRowSet getRowSet(@Nullable IRow externalRow)
    {
        return new ServerDataRowSet(columns, data.iterator());
    }
}
