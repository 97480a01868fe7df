/*
 * Joins two conditions with AND or OR; since either side may itself be a logical condition, they
 * form a binary tree. Outside this package SqlExpressions.logical builds them, rejecting nulls.
 */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlCondition;

/**
 * Логическая связка двух условий.
 */
public class LogicalSqlCondition extends SqlCondition {

    /**
     * Связка.
     */
    public enum Operator {
        AND,
        OR
    }

    private final Operator operator;
    private final SqlCondition left;
    private final SqlCondition right;

    LogicalSqlCondition(Operator operator, SqlCondition left, SqlCondition right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Operator getOperator() {
        return operator;
    }

    public SqlCondition getLeft() {
        return left;
    }

    public SqlCondition getRight() {
        return right;
    }
}
