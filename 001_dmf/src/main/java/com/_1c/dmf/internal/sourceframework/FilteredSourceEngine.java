/*
 * Wraps another engine so that its row sets expose only rows for which a predicate holds. Each
 * getRowSet call opens the base row set for the same external row and wraps it. next() advances
 * the base set past rejected rows and remembers the accepted row, so getRow and getDetachedRow
 * refer to the same position.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com.google.common.base.Preconditions;

import java.util.function.Predicate;

import javax.annotation.Nullable;

public class FilteredSourceEngine
        implements ISourceEngine
{

    private final Predicate<IRow> filter;

    private final ISourceEngine baseSourceEngine;

    public FilteredSourceEngine(Predicate<IRow> filter, ISourceEngine baseSourceEngine)
    {
        Preconditions.checkNotNull(filter, "filter must not be null");
        Preconditions.checkNotNull(baseSourceEngine, "baseSourceEngine must not be null");

        this.filter = filter;
        this.baseSourceEngine = baseSourceEngine;
    }

    @Override
    public IRowSet getRowSet(@Nullable IRow externalRow)
    {
        return new FilteredRowSet(baseSourceEngine.getRowSet(externalRow));
    }

    private class FilteredRowSet
            implements IRowSet
    {

        private final IRowSet rowSet;

        private IRow currentRow;

        private FilteredRowSet(IRowSet rowSet)
        {
            Preconditions.checkNotNull(rowSet, "rowSet must not be null");
            this.rowSet = rowSet;
        }

        @Override
        public IRow getRow()
        {
            SourceFrameworkPreconditions.checkCurrentRow(currentRow);
            return currentRow;
        }

        @Override
        public IRow getDetachedRow()
        {
            // The base set stays positioned on the accepted row, so its detached copy matches
            // currentRow.
            SourceFrameworkPreconditions.checkCurrentRow(currentRow);
            return rowSet.getDetachedRow();
        }

        @Override
        public boolean next()
        {
            // The predicate is tested on the base set's current row. The loop stops on the first
            // accepted row or when the base is exhausted, so if no row matches, every base row is
            // read once and then false is returned.
            boolean result;
            do
            {
                result = rowSet.next();
                if (result)
                {
                    currentRow = rowSet.getRow();
                }
            }
            while (result && !filter.test(currentRow));

            // Clearing the row on exhaustion makes later getRow and getDetachedRow calls throw
            // SourceException instead of returning the last accepted row.
            if (!result)
            {
                currentRow = null;
            }
            return result;
        }

        @Override
        public void close()
        {
            rowSet.close();
        }
    }
}
