/*
 * Turns SQL operator trees into the text of one DBMS plus an ordered list of bound values. A
 * caller picks a dialect with of, then calls render. Render starts a fresh Rendering pass, which
 * walks the operator, quotes names through quote and calls the abstract hooks for the parts that
 * differ between DBMSs. Each time the pass writes a ? marker it appends one value to its list. The
 * finished text and that list are packed into RenderedSql. The rename and update hooks receive the
 * pass itself, so their markers land in the same list.
 */
package com._1c.dmf.internal.sqlframework;

import com._1c.dmf.common.UnexpectedEnumValueException;
import com._1c.dmf.sql.DbObjectType;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.expressions.ComparisonSqlCondition;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.expressions.LogicalSqlCondition;
import com._1c.dmf.sql.operators.AlterTableOperator;
import com._1c.dmf.sql.operators.AlterTableOperator.AlterTableAction;
import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.sql.operators.CreateViewOperator;
import com._1c.dmf.sql.operators.DropOperator;
import com._1c.dmf.sql.operators.InsertOperator;
import com._1c.dmf.sql.operators.RenameOperator;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.UpdateOperator;
import com._1c.dmf.sqlframework.DbmsType;
import com._1c.dmf.sqlframework.visitor.AbstractSqlVisitor;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Turns operator trees into the SQL text of one DBMS. Every constant and parameter becomes a "?" marker and
 * its value is bound in marker order; identifiers are always quoted, so their case is kept. The subclasses
 * hold what differs between the DBMSs, the catalog queries of the introspection included.
 */
public abstract class SqlRenderer {

    /**
     * Each call builds a new renderer; any enum constant other than the two listed ends in
     * UnexpectedEnumValueException.
     */
    public static SqlRenderer of(DbmsType dbmsType) {
        switch (dbmsType) {
            case POSTGRESQL:
                return new PostgresSqlRenderer();
            case MSSQL:
                return new MsSqlRenderer();
            default:
                throw new UnexpectedEnumValueException(dbmsType);
        }
    }

    /**
     * @param params  values of the named parameters the operator refers to
     *
     * @throws IllegalArgumentException on a parameter with no value, or an operator the DBMS lacks
     */
    public RenderedSql render(SqlOperator operator, Map<String, ConstantSqlExpression> params) {
        // A new pass per call keeps one render's bound values out of the next render's list.
        Rendering rendering = new Rendering(params);
        String text = rendering.operator(operator);
        // The list is handed over only after the whole text is built, so it holds exactly the
        // markers that text contains.
        return new RenderedSql(text, rendering.values);
    }

    /**
     * Every table, column, alias and view name this class writes goes through here, including the
     * names joined by names.
     */
    protected abstract String quote(SqlIdentifier identifier);

    /**
     * @return the clause placing a table or index in the tablespace (filegroup); empty for ""
     */
    protected abstract String tableSpace(String tableSpace);

    protected abstract String createIndex(CreateIndexOperator operator);

    protected abstract String dropIndex(DropOperator operator);

    protected abstract String alterTableActions(List<AlterTableAction> actions);

    /**
     * Receives the current pass so any markers it writes, through bind, visit or assignments,
     * append to the same values list in text order.
     */
    protected abstract String rename(RenameOperator operator, Rendering rendering);

    protected abstract String update(UpdateOperator operator, Rendering rendering);

    /**
     * @return rows (table, column or NULL, column definition), ordered by table and column position
     */
    protected abstract String tablesQuery();

    /**
     * @return rows (table, index, unique, clustered, key column), ordered by table, index and key position
     */
    protected abstract String indexesQuery();

    /**
     * @return rows (view)
     */
    protected abstract String viewsQuery();

    /**
     * Joins the quoted names with ", "; an empty list gives an empty string.
     */
    protected String names(List<SqlIdentifier> names) {
        return names.stream().map(this::quote).collect(Collectors.joining(", "));
    }

    /**
     * SQL text and the values of its markers in order; a null value is SQL NULL.
     */
    public static final class RenderedSql {
        private final String text;
        private final List<Object> values;

        RenderedSql(String text, List<Object> values) {
            this.text = text;
            // Collections.unmodifiableList wraps the list rather than copying it; render no longer
            // touches the list once it is handed over.
            this.values = Collections.unmodifiableList(values);
        }

        public String getText() {
            return text;
        }

        public List<Object> getValues() {
            return values;
        }
    }

    /**
     * One rendering pass: collects the bound values in the order their markers are written.
     */
    protected class Rendering extends AbstractSqlVisitor<String, String, String, String, String, String> {

        /**
         * Values looked up by name in visitParameter; this class never changes the map.
         */
        private final Map<String, ConstantSqlExpression> params;
        /**
         * Grows by one element per bind call; element i must be the value of the (i+1)-th ? in the
         * text, so binds have to happen in the order the markers appear.
         */
        private final List<Object> values = new ArrayList<>();

        Rendering(Map<String, ConstantSqlExpression> params) {
            this.params = params;
        }

        /**
         * Returns the marker so callers splice it straight into the text; Java evaluates string
         * concatenation left to right, which keeps bind order equal to text order.
         */
        String bind(@Nullable Object value) {
            values.add(value);
            return "?";
        }

        /**
         * Chooses the rendering by the operator's concrete class. SELECT, CREATE VIEW and INSERT
         * ... SELECT reuse the visitor, while update, index, rename and ALTER TABLE details come
         * from subclass hooks.
         */
        String operator(SqlOperator operator) {
            if (operator instanceof SelectOperator) {
                return visit((SelectOperator) operator);
            } else if (operator instanceof InsertOperator) {
                InsertOperator insert = (InsertOperator) operator;
                String target = "INSERT INTO " + quote(insert.getTableName())
                        + " (" + names(insert.getColumnNames()) + ") ";
                // A null values list means INSERT ... SELECT. Otherwise each constant is bound in
                // list order: table T, columns a and b, values 1 and "x" give INSERT INTO T (a, b)
                // VALUES (?, ?) with values [1, "x"] (names shown unquoted).
                return insert.getValues() == null
                        ? target + visit(insert.getSelect())
                        : target + "VALUES (" + insert.getValues().stream().map(value -> bind(value.getValue()))
                        .collect(Collectors.joining(", ")) + ")";
            } else if (operator instanceof UpdateOperator) {
                return update((UpdateOperator) operator, this);
            } else if (operator instanceof CreateTableOperator) {
                CreateTableOperator table = (CreateTableOperator) operator;
                // Column definitions go in as raw text after each quoted name. The tablespace
                // clause follows the closing parenthesis and adds nothing for "".
                return "CREATE TABLE " + quote(table.getTableName()) + " (" + table.getColumns().stream()
                        .map(column -> quote(column.getName()) + " " + column.getDefinition())
                        .collect(Collectors.joining(", ")) + ")" + tableSpace(table.getTableSpace());
            } else if (operator instanceof CreateIndexOperator) {
                return createIndex((CreateIndexOperator) operator);
            } else if (operator instanceof CreateViewOperator) {
                CreateViewOperator view = (CreateViewOperator) operator;
                return "CREATE VIEW " + quote(view.getName()) + " AS " + visit(view.getSelect());
            } else if (operator instanceof DropOperator) {
                DropOperator drop = (DropOperator) operator;
                // INDEX goes to the subclass. Other types print the enum constant's name, so TABLE
                // named T gives DROP TABLE followed by the quoted T.
                return drop.getObjectType() == DbObjectType.INDEX
                        ? dropIndex(drop)
                        : "DROP " + drop.getObjectType() + " " + quote(drop.getName());
            } else if (operator instanceof AlterTableOperator) {
                AlterTableOperator alter = (AlterTableOperator) operator;
                // The subclass renders all actions as one string placed after the quoted table
                // name.
                return "ALTER TABLE " + quote(alter.getTableName()) + " " + alterTableActions(alter.getActions());
            } else if (operator instanceof RenameOperator) {
                return rename((RenameOperator) operator, this);
            }
            throw new IllegalArgumentException("Operator " + operator.getClass() + " is not supported");
        }

        @Override
        protected String visitSelectOperator(List<String> items, @Nullable String from, @Nullable String where) {
            // A null from or where drops that clause: the item x AS a with neither clause gives
            // SELECT x AS a.
            return "SELECT " + String.join(", ", items) + (from == null ? "" : " FROM " + from)
                    + (where == null ? "" : " WHERE " + where);
        }

        @Override
        protected String visitSelectItem(String expression, SqlIdentifier alias) {
            return expression + " AS " + quote(alias);
        }

        @Override
        protected String visitFromClause(String source) {
            return source;
        }

        @Override
        protected String visitTableReference(SqlIdentifier tableName, @Nullable SqlIdentifier alias) {
            return quote(tableName) + (alias == null ? "" : " AS " + quote(alias));
        }

        @Override
        protected String visitJoinedTableSource(String left, String right, String condition) {
            // Always an inner join; the condition text arrives already rendered, with its markers
            // bound.
            return left + " INNER JOIN " + right + " ON " + condition;
        }

        @Override
        protected String visitConstant(@Nullable Object value) {
            // Constants are never inlined, not even null; each one becomes a marker with its value
            // bound.
            return bind(value);
        }

        @Override
        protected String visitColumn(@Nullable SqlIdentifier table, SqlIdentifier column) {
            return (table == null ? "" : quote(table) + ".") + quote(column);
        }

        @Override
        protected String visitParameter(String name) {
            // A name missing from params fails with IllegalArgumentException naming it, and
            // nothing is bound for it.
            Preconditions.checkArgument(params.containsKey(name), "No value for the parameter %s", name);
            return bind(params.get(name).getValue());
        }

        @Override
        protected String visitComparison(ComparisonSqlCondition.Operator operator, String left, String right) {
            // Writes the enum's SQL sign between the operands, e.g. NOT_EQUAL gives a <> b; no
            // parentheses are added.
            return left + " " + operator.getSql() + " " + right;
        }

        @Override
        protected String visitLogical(LogicalSqlCondition.Operator operator, String left, String right) {
            // Every AND/OR pair is parenthesized, so nesting survives without relying on
            // precedence: OR of (a AND b) and c gives ((a AND b) OR c). The constant's name is the
            // keyword.
            return "(" + left + " " + operator + " " + right + ")";
        }

        String assignments(UpdateOperator update) {
            // Builds the SET list for the update hooks: quoted column = rendered expression,
            // joined by ", ", with binds made in assignment order.
            return update.getAssignments().stream()
                    .map(assignment -> quote(assignment.getColumnName()) + " = " + visit(assignment.getExpression()))
                    .collect(Collectors.joining(", "));
        }
    }
}
