package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.expressions.BooleanExpression;
import com.google.common.base.Preconditions;

/**
 * Two row sources joined on a condition.
 */
public class JoinRowSource extends RowSource {

    private final JoinType joinType;
    private final RowSource left;
    private final RowSource right;
    private final BooleanExpression condition;

    JoinRowSource(JoinType joinType, RowSource left, RowSource right, BooleanExpression condition) {
        Preconditions.checkNotNull(joinType, "joinType must not be null");
        Preconditions.checkNotNull(left, "left must not be null");
        Preconditions.checkNotNull(right, "right must not be null");
        Preconditions.checkNotNull(condition, "condition must not be null");
        this.joinType = joinType;
        this.left = left;
        this.right = right;
        this.condition = condition;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public RowSource getLeft() {
        return left;
    }

    public RowSource getRight() {
        return right;
    }

    public BooleanExpression getCondition() {
        return condition;
    }

    /**
     * INNER keeps the pairs of rows that meet the condition; LEFT also keeps each left row
     * without a match.
     */
    public enum JoinType {
        INNER,
        LEFT
    }
}
