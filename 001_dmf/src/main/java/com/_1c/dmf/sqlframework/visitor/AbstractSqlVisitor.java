/*
 * Dispatches each query node to an abstract handler that receives the results already computed for
 * the node's children. The public visit overloads pick the node kind with instanceof checks and
 * recurse into the children. Subclasses implement only the protected handlers and decide what each
 * result type holds. A node kind that no visit method matches ends in IllegalArgumentException,
 * and the visitor keeps no state of its own between calls.
 */
package com._1c.dmf.sqlframework.visitor;

import com._1c.dmf.sql.SqlCondition;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.expressions.ColumnSqlExpression;
import com._1c.dmf.sql.expressions.ComparisonSqlCondition;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.expressions.LogicalSqlCondition;
import com._1c.dmf.sql.expressions.ParameterSqlExpression;
import com._1c.dmf.sql.operators.FromClause;
import com._1c.dmf.sql.operators.JoinedTableSource;
import com._1c.dmf.sql.operators.SelectItem;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.TableReference;
import com._1c.dmf.sql.operators.TableSource;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Обходит дерево sql запроса: E - результат для выражений, B - для условий, O - для оператора, T - для
 * источников строк, F - для {@code FROM}, S - для элементов выборки. Обход снизу вверх: каждый метод
 * {@code visit} сначала посещает детей в порядке их следования в тексте SQL, затем передает их результаты
 * вместе с простыми атрибутами узла методу его обработки.
 */
public abstract class AbstractSqlVisitor<E, B, O, T, F, S> {

    /**
     * Arguments are evaluated left to right, so the items are visited first in list order, then
     * FROM, then WHERE; an absent FROM or WHERE is passed on as null without a visit.
     */
    public O visit(SelectOperator select) {
        return visitSelectOperator(
                select.getItems().stream().map(this::visit).collect(Collectors.toList()),
                select.getFrom() == null ? null : visit(select.getFrom()),
                select.getWhere() == null ? null : visit(select.getWhere()));
    }

    public S visit(SelectItem item) {
        return visitSelectItem(visit(item.getExpression()), item.getAlias());
    }

    public F visit(FromClause from) {
        return visitFromClause(visit(from.getSource()));
    }

    /**
     * @throws IllegalArgumentException для источника неизвестного вида
     */
    public T visit(TableSource source) {
        // A bare table is a leaf, so its name and alias go straight to the handler.
        if (source instanceof TableReference) {
            TableReference table = (TableReference) source;
            return visitTableReference(table.getTableName(), table.getAlias());
        } else if (source instanceof JoinedTableSource) {
            JoinedTableSource join = (JoinedTableSource) source;
            // Left is visited before right and condition, so for (a JOIN b ON c1) JOIN d ON c2 the
            // handlers run in the order a, b, c1, inner join, d, c2, outer join.
            return visitJoinedTableSource(visit(join.getLeft()), visit(join.getRight()), visit(join.getCondition()));
        }
        // Reached for any TableSource subclass other than the two handled above.
        throw unsupported(source);
    }

    /**
     * @throws IllegalArgumentException для выражения неизвестного вида
     */
    public E visit(SqlExpression expression) {
        if (expression instanceof ConstantSqlExpression) {
            // Only the constant's value reaches the handler, and that value may be null.
            return visitConstant(((ConstantSqlExpression) expression).getValue());
        } else if (expression instanceof ColumnSqlExpression) {
            ColumnSqlExpression column = (ColumnSqlExpression) expression;
            // The table qualifier may be null; neither part is visited, and both go straight to
            // the handler.
            return visitColumn(column.getTable(), column.getColumn());
        } else if (expression instanceof ParameterSqlExpression) {
            return visitParameter(((ParameterSqlExpression) expression).getName());
        }
        throw unsupported(expression);
    }

    /**
     * @throws IllegalArgumentException для условия неизвестного вида
     */
    public B visit(SqlCondition condition) {
        if (condition instanceof ComparisonSqlCondition) {
            ComparisonSqlCondition comparison = (ComparisonSqlCondition) condition;
            // Both operands are expressions, visited left then right before the comparison handler
            // runs.
            return visitComparison(comparison.getOperator(), visit(comparison.getLeft()), visit(comparison.getRight()));
        } else if (condition instanceof LogicalSqlCondition) {
            LogicalSqlCondition logical = (LogicalSqlCondition) condition;
            // The operands are conditions, so nested logical conditions recurse through this
            // method, finishing the left subtree before the right.
            return visitLogical(logical.getOperator(), visit(logical.getLeft()), visit(logical.getRight()));
        }
        throw unsupported(condition);
    }

    private IllegalArgumentException unsupported(Object node) {
        // Returned rather than thrown, so each visit can end with throw unsupported(...), which
        // the compiler accepts as the method's exit; the message names the runtime visitor class
        // and the node class.
        return new IllegalArgumentException("Visitor " + getClass() + " does not support " + node.getClass());
    }

    /**
     * from and where are null exactly when the query has no FROM or WHERE.
     */
    protected abstract O visitSelectOperator(List<S> items, @Nullable F from, @Nullable B where);

    protected abstract S visitSelectItem(E expression, SqlIdentifier alias);

    protected abstract F visitFromClause(T source);

    protected abstract T visitTableReference(SqlIdentifier tableName, @Nullable SqlIdentifier alias);

    protected abstract T visitJoinedTableSource(T left, T right, B condition);

    protected abstract E visitConstant(@Nullable Object value);

    protected abstract E visitColumn(@Nullable SqlIdentifier table, SqlIdentifier column);

    protected abstract E visitParameter(String name);

    protected abstract B visitComparison(ComparisonSqlCondition.Operator operator, E left, E right);

    protected abstract B visitLogical(LogicalSqlCondition.Operator operator, B left, B right);
}
