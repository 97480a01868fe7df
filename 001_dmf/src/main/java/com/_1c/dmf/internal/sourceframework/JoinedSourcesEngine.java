/*
 * Builds join row sets: for each external row it opens the left and right row sets with that same
 * row and passes both, together with the join type and condition, to JoinedRowSet. Both sets are
 * opened before any row is read, even when the left one turns out empty. In that case JoinedRowSet
 * closes the unread right set in close().
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.JoinedSources;
import com.google.common.base.Preconditions;

import java.util.function.Predicate;

import javax.annotation.Nullable;

public class JoinedSourcesEngine
        implements ISourceEngine
{

    private final JoinedSources.JoinType type;

    private final ISourceEngine leftSourceEngine;

    private final ISourceEngine rightSourceEngine;

    private final Predicate<IRow> condition;

    public JoinedSourcesEngine(JoinedSources.JoinType type, ISourceEngine leftSourceEngine,
            ISourceEngine rightSourceEngine, Predicate<IRow> condition)
    {
        Preconditions.checkNotNull(type, "type must not be null");
        Preconditions.checkNotNull(leftSourceEngine, "leftSourceEngine must not be null");
        Preconditions.checkNotNull(rightSourceEngine, "rightSourceEngine must not be null");
        Preconditions.checkNotNull(condition, "condition must not be null");

        this.type = type;
        this.leftSourceEngine = leftSourceEngine;
        this.rightSourceEngine = rightSourceEngine;
        this.condition = condition;
    }

    @Override
    public IRowSet getRowSet(@Nullable IRow externalRow)
    {
        return new JoinedRowSet(type, leftSourceEngine.getRowSet(externalRow), rightSourceEngine.getRowSet(externalRow),
            condition);
    }

}
