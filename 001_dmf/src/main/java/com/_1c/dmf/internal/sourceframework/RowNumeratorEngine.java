/*
 * Numbers the rows of a base row set within windows. A row's window is the list of values its
 * window functions give, and rows sharing a window get consecutive numbers counted from a start
 * number computed on that window's first row. The row set keeps one counter per window for its
 * whole life and updates it in next(). Its rows answer RowNumber columns with that number and pass
 * every other column to the base row.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.StreamUtils;
import com._1c.dmf.common.V8Objects;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.columns.RowNumber;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class RowNumeratorEngine
        implements ISourceEngine
{

    private final ISourceEngine baseSourceEngine;

    /**
     * These values, taken together and compared with V8Objects.valueEquals, form a row's window.
     * The list must not be empty, because Window rejects an empty value list on every row.
     */
    private final List<Function<IRow, Object>> windowFunction;

    /**
     * Applied only to the first row of each window.
     */
    private final Function<IRow, Integer> startNumber;

    public RowNumeratorEngine(ISourceEngine baseSourceEngine, List<Function<IRow, Object>> windowFunction,
            Function<IRow, Integer> startNumber)
    {
        Preconditions.checkNotNull(baseSourceEngine, "baseSourceEngine must not be null");
        Preconditions.checkNotNull(windowFunction, "windowFunction must not be null");
        Preconditions.checkNotNull(startNumber, "startNumber must not be null");

        this.baseSourceEngine = baseSourceEngine;
        this.windowFunction = windowFunction;
        this.startNumber = startNumber;
    }

    @Override
    public IRowSet getRowSet(@Nullable IRow externalRow)
    {
        return new NumeratedRowSet(baseSourceEngine.getRowSet(externalRow));
    }

    private class NumeratedRowSet
            implements IRowSet
    {
        // Счётчик строк по каждому окну; при первом появлении окна начинается со стартового номера
        private final Multiset<Window> windowSet = HashMultiset.create();
        private final IRowSet rowSet;

        private NumeratedRow currentRow;
        
        private NumeratedRowSet(IRowSet rowSet)
        {
            Preconditions.checkNotNull(rowSet, "rowSet must not be null");
            this.rowSet = rowSet;
        }

        @Override
        public boolean next()
        {
            if (rowSet.next())
            {
                Window window = new Window(
                    windowFunction.stream().map(f -> f.apply(rowSet.getRow())).collect(Collectors.toList()));

                // The first row of a window seeds the counter with the start number, and the
                // following add raises it by one. With a start of 0 the rows get 1, 2, 3; with 5
                // they get 6, 7. A negative start makes Multiset.add throw
                // IllegalArgumentException.
                if (!windowSet.contains(window))
                {
                    windowSet.add(window, startNumber.apply(rowSet.getRow()));
                }

                windowSet.add(window);
                currentRow = new NumeratedRow(windowSet.count(window), rowSet.getRow());
            }
            else
            {
                currentRow = null;
            }

            return currentRow != null;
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
            SourceFrameworkPreconditions.checkCurrentRow(currentRow);
            // The number is taken from the current row, so the detached copy does not depend on
            // the counters.
            return new NumeratedRow(currentRow.rowNumber, rowSet.getDetachedRow());
        }

        @Override
        public void close()
        {
            rowSet.close();
        }

        private class Window
        {
            final List<Object> values;

            private Window(List<Object> values)
            {
                Preconditions.checkNotNull(values, "column must not be null");
                Preconditions.checkArgument(!values.isEmpty(), "values must not be empty");
                this.values = values;
            }

            /**
             * Values are compared pairwise with V8Objects.valueEquals rather than List.equals, so
             * the multiset groups windows by that value equality.
             */
            @Override
            public boolean equals(Object o)
            {
                if (this == o)
                    return true;
                if (!(o instanceof Window))
                    return false;
                Window window = (Window)o;
                return StreamUtils.zip(values, window.values)
                    .allMatch(pair -> V8Objects.valueEquals(pair.getFirst(), pair.getSecond()));
            }

            /**
             * Each value is mapped through valueHashCode to stay consistent with equals.
             */
            @Override
            public int hashCode()
            {
                return values.stream().map(V8Objects::valueHashCode).collect(Collectors.toList()).hashCode();
            }
        }
    }

    private static class NumeratedRow
            implements IRow
    {

        private final int rowNumber;

        private final IRow row;

        NumeratedRow(int rowNumber, IRow row)
        {
            Preconditions.checkNotNull(row, "row must not be null");

            this.rowNumber = rowNumber;
            this.row = row;
        }

        @Override
        public Object getObject(Object column)
        {
            Preconditions.checkNotNull(column, "column must not be null");

            // Any RowNumber instance gets this row's number; all other columns go to the base row.
            if (column instanceof RowNumber)
            {
                return rowNumber;
            }

            return row.getObject(column);
        }
    }

}
