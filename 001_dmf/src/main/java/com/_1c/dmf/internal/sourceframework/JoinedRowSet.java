/*
 * Joins two row sets by nested loops: for each left row it walks the right rows, tests the
 * condition on the combined JoinedRow and returns each pair that passes. The right row set is read
 * only during the first left row; each right row read is detached and cached. When that pass ends,
 * right is closed and set to null, and later left rows replay the cache. With the LEFT type, a
 * left row with no matches also yields one row whose right part is null.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.columns.JoinPartColumn;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

public class JoinedRowSet
        implements IRowSet
{
    private final JoinedSources.JoinType type;

    private final Predicate<IRow> condition;

    private final IRowSet left;

    private IRowSet right;

    /**
     * Перебор строк правого источника для текущей строки левого источника.
     */
    private RightRows rightRows;

    /**
     * Детачнутые строки правого источника, сохранённые при первом проходе для повторного перебора
     */
    private List<IRow> detachedRightRows = Lists.newArrayList();

    /**
     * Records whether the current left row has matched any right row yet. It is reset when a new
     * pass over the right rows starts and is read only to decide the extra LEFT row.
     */
    private boolean hasRowForCurrentRight;

    private JoinedRow joinedRow;

    JoinedRowSet(JoinedSources.JoinType type, IRowSet left, IRowSet right, Predicate<IRow> condition)
    {
        Preconditions.checkNotNull(type, "type must not be null");
        Preconditions.checkNotNull(left, "left must not be null");
        Preconditions.checkNotNull(right, "right must not be null");
        Preconditions.checkNotNull(condition, "condition must not be null");

        this.type = type;
        this.right = right;
        this.condition = condition;
        this.left = left;
    }

    @Override
    public boolean next()
    {
        joinedRow = null;
        // A non-null rightRows means the last call stopped inside a left row's pass, so the scan
        // resumes there instead of advancing left. Example with the LEFT type, left rows L1 and
        // L2, right rows R1 and R2, and only L1 with R2 matching: the first call yields L1 with
        // R2. The second ends L1's pass, closes right, moves to L2, finds nothing in the cache and
        // yields L2 with null. The third returns false.
        while (joinedRow == null && (rightRows != null || left.next()))
        {
            if (rightRows == null)
            {
                rightRows = new RightRows();
                hasRowForCurrentRight = false;
            }

            while (joinedRow == null && rightRows.next())
            {
                joinedRow = new JoinedRow(left.getRow(), rightRows.getRow());
                if (!condition.test(joinedRow))
                {
                    joinedRow = null;
                }
                else
                {
                    hasRowForCurrentRight = true;
                }
            }

            if (joinedRow == null)
            {
                rightRows.close();
                rightRows = null;

                // Any type other than LEFT returns only matched pairs, so a left row without
                // matches is skipped.
                if (!hasRowForCurrentRight && type.equals(JoinedSources.JoinType.LEFT))
                {
                    joinedRow = new JoinedRow(left.getRow(), null);
                }
            }
        }

        return joinedRow != null;
    }

    @Override
    public IRow getRow()
    {
        SourceFrameworkPreconditions.checkCurrentRow(joinedRow);
        return joinedRow;
    }

    @Override
    public IRow getDetachedRow()
    {
        SourceFrameworkPreconditions.checkCurrentRow(joinedRow);
        // The right part came from the cache or from getDetachedRow, so only the left row needs
        // detaching.
        return new JoinedRow(left.getDetachedRow(), joinedRow.right);
    }

    @Override
    public void close()
    {
        try
        {
            left.close();
        }
        finally
        {
            // Closing an open pass also closes right while it is still live. Otherwise right is
            // closed directly, which covers a left set that was empty and never opened a pass.
            if (rightRows != null)
                rightRows.close();
            else if (right != null)
                right.close();
        }
    }

    private static class JoinedRow
            implements IRow
    {

        private final IRow left;

        private final IRow right;

        private JoinedRow(IRow left, @Nullable IRow right)
        {
            Preconditions.checkNotNull(left, "left must not be null");
            this.left = left;
            this.right = right;
        }

        @Override
        public Object getObject(Object column)
        {
            Preconditions.checkNotNull(column, "column must not be null");
            SourceFrameworkPreconditions.checkColumnType(column, JoinPartColumn.class);
            JoinPartColumn joinPartColumn = (JoinPartColumn)column;

            if (joinPartColumn.getJoinPart().equals(JoinPartColumn.Part.LEFT))
            {
                return left != null ? joinPartColumn.getFunction().apply(left) : null;
            }
            else
            {
                return right != null ? joinPartColumn.getFunction().apply(right) : null;
            }
        }
    }

    private class RightRows
    {

        private Iterator<IRow> iterator;

        private IRow currentDetachedRow;

        private RightRows()
        {
            if (right == null)
            {
                iterator = detachedRightRows.iterator();
            }
        }

        public boolean next()
        {
            if (right != null)
            {
                return right.next();
            }

            if (iterator.hasNext())
            {
                currentDetachedRow = iterator.next();
                return true;
            }

            return false;
        }

        public IRow getRow()
        {
            if (right != null)
            {
                IRow rightRow = right.getDetachedRow();
                // The join calls getRow for every right row it reads, so the cache holds the whole
                // right set once the first pass ends. The list is never cleared.
                detachedRightRows.add(rightRow);
                return rightRow;
            }

            return currentDetachedRow;
        }

        public void close()
        {
            if (right != null)
            {
                right.close();
                right = null;
            }
        }
    }
}
