/*
 * Builds the SQL operators of this package and their parts, since all their constructors are
 * package-private. Each factory checks its arguments with Guava Preconditions: a null required
 * value throws NullPointerException, and a broken size rule throws IllegalArgumentException. Lists
 * are stored as Guava immutable lists, so built operators cannot be changed through the caller's
 * list. Arguments marked @Nullable are stored as given. Overloads with fewer arguments delegate to
 * the fuller ones and fill in a default.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.DbObjectType;
import com._1c.dmf.sql.SqlCondition;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.operators.AlterTableOperator.AlterTableAction;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Фабрика sql операторов и их частей.
 */
public final class SqlOperators {

    /**
     * Private, because the class only serves as a holder of static factories.
     */
    private SqlOperators() {
    }

    /**
     * Значение флага {@code clustered} для {@link #createIndex}: индекс кластерный.
     */
    public static boolean clustered() {
        // Returns true, so createIndex(..., clustered(), ...) reads as a named flag at the call
        // site instead of a bare boolean.
        return true;
    }

    /**
     * Значение флага {@code dropExisting} для {@link #createIndex}: индекс с тем же именем заменяется.
     */
    public static boolean dropExisting() {
        // Works the same way for dropExisting: pass dropExisting() instead of a bare true to the
        // seven-argument createIndex.
        return true;
    }

    public static SelectOperator select(List<SelectItem> items, @Nullable FromClause from,
            @Nullable SqlCondition where) {
        // A null items list fails at isEmpty with NullPointerException before this check can apply
        // its message.
        Preconditions.checkArgument(!items.isEmpty(), "items must not be empty");
        // from and where stay null when absent; the copy rejects null items.
        return new SelectOperator(ImmutableList.copyOf(items), from, where);
    }

    public static SelectItem item(SqlExpression expression, SqlIdentifier alias) {
        return new SelectItem(Preconditions.checkNotNull(expression), Preconditions.checkNotNull(alias));
    }

    public static TableReference table(SqlIdentifier tableName, @Nullable SqlIdentifier alias) {
        // The alias may be null when the table is not aliased.
        return new TableReference(Preconditions.checkNotNull(tableName), alias);
    }

    public static TableSource join(TableSource left, TableReference right, SqlCondition condition) {
        return new JoinedTableSource(Preconditions.checkNotNull(left), Preconditions.checkNotNull(right),
                Preconditions.checkNotNull(condition));
    }

    public static FromClause from(TableSource source) {
        return new FromClause(Preconditions.checkNotNull(source));
    }

    public static InsertOperator insert(SqlIdentifier table, List<SqlIdentifier> columns,
            List<ConstantSqlExpression> values) {
        // Sizes are compared before anything else, so columns [a, b] with values [1] throws
        // IllegalArgumentException even when table is null.
        Preconditions.checkArgument(columns.size() == values.size(), "columns and values differ in size");
        // values is set and select is left null. A null list element throws NullPointerException
        // during the copy, so each value must be an expression object.
        return new InsertOperator(Preconditions.checkNotNull(table), ImmutableList.copyOf(columns),
                ImmutableList.copyOf(values), null);
    }

    public static InsertOperator insert(SqlIdentifier table, List<SqlIdentifier> columns, SelectOperator select) {
        // select is set and values is left null; the column count is not compared with the number
        // of select items.
        return new InsertOperator(Preconditions.checkNotNull(table), ImmutableList.copyOf(columns), null,
                Preconditions.checkNotNull(select));
    }

    /**
     * @param target  обновляемая таблица; в {@code from} она входит с тем же именем и псевдонимом
     * @param from    целевая таблица и присоединенные к ней таблицы, из которых берутся значения
     */
    public static UpdateOperator update(TableReference target, List<Assignment> assignments, FromClause from) {
        // Only nullness is checked here; the rule that target appears in from with the same name
        // and alias is not checked.
        return new UpdateOperator(Preconditions.checkNotNull(target), ImmutableList.copyOf(assignments),
                Preconditions.checkNotNull(from));
    }

    public static Assignment assign(SqlIdentifier column, SqlExpression expression) {
        return new Assignment(Preconditions.checkNotNull(column), Preconditions.checkNotNull(expression));
    }

    public static Column column(SqlIdentifier name, String definition) {
        return new Column(Preconditions.checkNotNull(name), Preconditions.checkNotNull(definition));
    }

    public static CreateTableOperator createTable(SqlIdentifier table, String tableSpace, List<Column> columns) {
        return new CreateTableOperator(Preconditions.checkNotNull(table), Preconditions.checkNotNull(tableSpace),
                ImmutableList.copyOf(columns));
    }

    public static CreateIndexOperator createIndex(SqlIdentifier index, SqlIdentifier table, boolean unique,
            boolean clustered, List<SqlIdentifier> columns, String tableSpace) {
        // Delegates with dropExisting set to false, so an existing index of the same name is not
        // replaced.
        return createIndex(index, table, unique, clustered, columns, false, tableSpace);
    }

    public static CreateIndexOperator createIndex(SqlIdentifier index, SqlIdentifier table, boolean unique,
            boolean clustered, List<SqlIdentifier> columns, boolean dropExisting, String tableSpace) {
        // unique and clustered are primitives and need no check; tableSpace must be non-null.
        return new CreateIndexOperator(Preconditions.checkNotNull(index), Preconditions.checkNotNull(table), unique,
                clustered, ImmutableList.copyOf(columns), dropExisting, Preconditions.checkNotNull(tableSpace));
    }

    public static CreateViewOperator createView(SqlIdentifier view, SelectOperator select) {
        return new CreateViewOperator(Preconditions.checkNotNull(view), Preconditions.checkNotNull(select));
    }

    public static DropOperator dropTable(SqlIdentifier table) {
        // Tables and views have no parent table, so the table slot is null.
        return new DropOperator(DbObjectType.TABLE, null, Preconditions.checkNotNull(table));
    }

    public static DropOperator dropView(SqlIdentifier view) {
        return new DropOperator(DbObjectType.VIEW, null, Preconditions.checkNotNull(view));
    }

    public static DropOperator dropIndex(SqlIdentifier table, SqlIdentifier index) {
        return new DropOperator(DbObjectType.INDEX, Preconditions.checkNotNull(table),
                Preconditions.checkNotNull(index));
    }

    public static AlterTableOperator alterTable(SqlIdentifier table, AlterTableAction action) {
        // ImmutableList.of throws NullPointerException for a null action, just as the copy in the
        // list overload rejects null elements.
        return alterTable(table, ImmutableList.of(action));
    }

    public static AlterTableOperator alterTable(SqlIdentifier table, List<AlterTableAction> actions) {
        return new AlterTableOperator(Preconditions.checkNotNull(table), ImmutableList.copyOf(actions));
    }

    public static AlterTableAction addColumn(SqlIdentifier column, String definition) {
        // Only ADD_COLUMN carries a definition; the three other action factories pass null for it.
        return new AlterTableAction(AlterTableAction.Kind.ADD_COLUMN, Preconditions.checkNotNull(column),
                Preconditions.checkNotNull(definition));
    }

    public static AlterTableAction dropColumn(SqlIdentifier column) {
        return new AlterTableAction(AlterTableAction.Kind.DROP_COLUMN, Preconditions.checkNotNull(column), null);
    }

    public static AlterTableAction dropConstraint(SqlIdentifier constraint) {
        return new AlterTableAction(AlterTableAction.Kind.DROP_CONSTRAINT, Preconditions.checkNotNull(constraint),
                null);
    }

    public static AlterTableAction clusterOn(SqlIdentifier index) {
        return new AlterTableAction(AlterTableAction.Kind.CLUSTER_ON, Preconditions.checkNotNull(index), null);
    }

    /**
     * @param parent  таблица колонки, индекса или ограничения; {@code null} для таблицы и представления
     */
    public static RenameOperator rename(DbObjectType type, @Nullable SqlIdentifier parent, SqlIdentifier oldName,
            SqlIdentifier newName) {
        // parent is not checked against type, so a null parent is accepted for any kind, including
        // a column.
        return new RenameOperator(Preconditions.checkNotNull(type), parent, Preconditions.checkNotNull(oldName),
                Preconditions.checkNotNull(newName));
    }

    public static RenameOperator rename(DbObjectType type, SqlIdentifier oldName, SqlIdentifier newName) {
        // Shorthand for tables and views, which have no parent.
        return rename(type, null, oldName, newName);
    }
}
