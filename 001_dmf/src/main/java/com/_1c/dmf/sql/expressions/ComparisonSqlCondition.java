/*
 * Compares two expressions with one of six operators. Each enum constant carries the SQL sign that
 * SqlRenderer writes between the rendered operands, e.g. LESS_OR_EQUAL as <=. Outside this package
 * instances come from SqlExpressions.compare, which rejects a null operator or a null operand.
 */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlCondition;
import com._1c.dmf.sql.SqlExpression;

/**
 * Сравнение двух выражений.
 */
public class ComparisonSqlCondition extends SqlCondition {

    /**
     * Операция сравнения и ее знак в SQL.
     */
    public enum Operator {
        EQUAL("="),
        NOT_EQUAL("<>"),
        LESS("<"),
        LESS_OR_EQUAL("<="),
        GREATER(">"),
        GREATER_OR_EQUAL(">=");

        private final String sql;

        Operator(String sql) {
            this.sql = sql;
        }

        public String getSql() {
            return sql;
        }
    }

    private final Operator operator;
    private final SqlExpression left;
    private final SqlExpression right;

    ComparisonSqlCondition(Operator operator, SqlExpression left, SqlExpression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Operator getOperator() {
        return operator;
    }

    public SqlExpression getLeft() {
        return left;
    }

    public SqlExpression getRight() {
        return right;
    }
}
