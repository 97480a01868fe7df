/*
 * Copies a SQL operator tree node by node. Each visit method receives its children already
 * converted to the result types and rebuilds the node from them through the SqlOperators and
 * SqlExpressions factories. The result has the same shape as the input but is made of new node
 * objects. A test elsewhere checks this with assertNotSame and finds that the copied query still
 * returns the same rows.
 */
package com._1c.dmf.sqlframework.visitor;

import com._1c.dmf.sql.SqlCondition;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.expressions.ComparisonSqlCondition;
import com._1c.dmf.sql.expressions.LogicalSqlCondition;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.FromClause;
import com._1c.dmf.sql.operators.SelectItem;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sql.operators.TableReference;
import com._1c.dmf.sql.operators.TableSource;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Строит копию sql запроса из новых объектов; имена и значения констант общие с оригиналом.
 */
public class CloneSqlVisitor extends AbstractSqlVisitor<SqlExpression, SqlCondition, SqlOperator, TableSource,
        FromClause, SelectItem> {

    /**
     * Builds the copy of a SELECT from the items, FROM and WHERE results the visitor has already
     * produced.
     */
    @Override
    protected SqlOperator visitSelectOperator(List<SelectItem> items, @Nullable FromClause from,
            @Nullable SqlCondition where) {
        // The nullable from and where are passed on unchanged, so a SELECT without FROM or WHERE
        // stays without them.
        return SqlOperators.select(items, from, where);
    }

    @Override
    protected SelectItem visitSelectItem(SqlExpression expression, SqlIdentifier alias) {
        // The alias identifier is reused as is; only the expression is a rebuilt node.
        return SqlOperators.item(expression, alias);
    }

    @Override
    protected FromClause visitFromClause(TableSource source) {
        return SqlOperators.from(source);
    }

    @Override
    protected TableSource visitTableReference(SqlIdentifier tableName, @Nullable SqlIdentifier alias) {
        // A null alias stays null, so an unaliased table is rendered without AS.
        return SqlOperators.table(tableName, alias);
    }

    /**
     * The right side of a join is always a table reference, so the cast holds.
     */
    @Override
    protected TableSource visitJoinedTableSource(TableSource left, TableSource right, SqlCondition condition) {
        // Only the left side is kept as a general TableSource, so a chain of joins is rebuilt with
        // its nesting on the left.
        return SqlOperators.join(left, (TableReference) right, condition);
    }

    @Override
    protected SqlExpression visitConstant(@Nullable Object value) {
        // The value goes back through SqlExpressions.constant, which throws
        // IllegalArgumentException for types it rejects, such as a Long.
        return SqlExpressions.constant(value);
    }

    @Override
    protected SqlExpression visitColumn(@Nullable SqlIdentifier table, SqlIdentifier column) {
        // A null table gives an unqualified column, as in the original.
        return SqlExpressions.column(table, column);
    }

    @Override
    protected SqlExpression visitParameter(String name) {
        // Only the name is copied; the value is looked up in the parameter map when the copy is
        // rendered.
        return SqlExpressions.parameter(name);
    }

    @Override
    protected SqlCondition visitComparison(ComparisonSqlCondition.Operator operator, SqlExpression left,
            SqlExpression right) {
        // The operator enum is reused; only the operand expressions are new.
        return SqlExpressions.compare(operator, left, right);
    }

    @Override
    protected SqlCondition visitLogical(LogicalSqlCondition.Operator operator, SqlCondition left,
            SqlCondition right) {
        // The operands are the already rebuilt conditions, so nested AND/OR trees are copied at
        // every depth.
        return SqlExpressions.logical(operator, left, right);
    }
}
