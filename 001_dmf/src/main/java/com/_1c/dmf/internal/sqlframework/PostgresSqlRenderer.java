/*
 * Supplies the PostgreSQL forms of the statements left to subclasses, plus the current_schema()
 * catalog queries read by JdbcDatabaseIntrospection. createIndex may join several statements with
 * semicolons in one text. update flattens the FROM source so the updated table is named only once.
 */
package com._1c.dmf.internal.sqlframework;

import com._1c.dmf.common.UnexpectedEnumValueException;
import com._1c.dmf.sql.SqlCondition;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.AlterTableOperator.AlterTableAction;
import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sql.operators.DropOperator;
import com._1c.dmf.sql.operators.JoinedTableSource;
import com._1c.dmf.sql.operators.RenameOperator;
import com._1c.dmf.sql.operators.TableReference;
import com._1c.dmf.sql.operators.TableSource;
import com._1c.dmf.sql.operators.UpdateOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * PostgreSQL: "double quoted" names, TABLESPACE, a clustered index marked by ALTER TABLE ... CLUSTER ON, and
 * the catalog of current_schema().
 */
class PostgresSqlRenderer extends SqlRenderer {

    @Override
    protected String quote(SqlIdentifier identifier) {
        // A double quote in the name is doubled, so a"b becomes "a""b".
        return '"' + identifier.getName().replace("\"", "\"\"") + '"';
    }

    @Override
    protected String tableSpace(String tableSpace) {
        return tableSpace.isEmpty() ? "" : " TABLESPACE " + quote(SqlIdentifier.name(tableSpace));
    }

    @Override
    protected String createIndex(CreateIndexOperator operator) {
        String index = quote(operator.getIndexName());
        String table = quote(operator.getTableName());
        // Drop-existing and clustered each add a statement. With both set, index i on t gives DROP
        // INDEX IF EXISTS "i"; CREATE INDEX "i" ON "t" (...); ALTER TABLE "t" CLUSTER ON "i".
        // CLUSTER ON only marks the index for later CLUSTER runs.
        return (operator.isDropExisting() ? "DROP INDEX IF EXISTS " + index + "; " : "")
                + "CREATE " + (operator.isUnique() ? "UNIQUE " : "") + "INDEX " + index + " ON " + table
                + " (" + names(operator.getColumnNames()) + ")" + tableSpace(operator.getTableSpace())
                + (operator.isClustered() ? "; ALTER TABLE " + table + " CLUSTER ON " + index : "");
    }

    @Override
    protected String dropIndex(DropOperator operator) {
        // PostgreSQL index names are unique within a schema, so no table is named.
        return "DROP INDEX " + quote(operator.getName());
    }

    @Override
    protected String alterTableActions(List<AlterTableAction> actions) {
        // Each action keeps its own verb and the actions are joined by commas, as in ADD COLUMN
        // "a" int, DROP CONSTRAINT "k".
        return actions.stream().map(action -> {
            String name = quote(action.getName());
            switch (action.getKind()) {
                case ADD_COLUMN:
                    return "ADD COLUMN " + name + " " + action.getDefinition();
                case DROP_COLUMN:
                    return "DROP COLUMN " + name;
                case DROP_CONSTRAINT:
                    return "DROP CONSTRAINT " + name;
                case CLUSTER_ON:
                    return "CLUSTER ON " + name;
                default:
                    throw new UnexpectedEnumValueException(action.getKind());
            }
        }).collect(Collectors.joining(", "));
    }

    @Override
    protected String rename(RenameOperator operator, Rendering rendering) {
        String oldName = quote(operator.getOldName());
        String newName = quote(operator.getNewName());
        switch (operator.getObjectType()) {
            case TABLE:
            case VIEW:
            case INDEX:
                // The object type's string form is written as the keyword, so an INDEX gives ALTER
                // INDEX "i" RENAME TO "j".
                return "ALTER " + operator.getObjectType() + " " + oldName + " RENAME TO " + newName;
            case COLUMN:
            case CONSTRAINT:
                // Columns and constraints are renamed through their table, as in ALTER TABLE "t"
                // RENAME COLUMN "c" TO "d".
                return "ALTER TABLE " + quote(operator.getParentName()) + " RENAME " + operator.getObjectType() + " "
                        + oldName + " TO " + newName;
            default:
                throw new UnexpectedEnumValueException(operator.getObjectType());
        }
    }

    /**
     * The target may not stand in FROM again: the other tables of the source go to FROM, and the join
     * conditions (all inner) to WHERE.
     */
    @Override
    protected String update(UpdateOperator operator, Rendering rendering) {
        TableReference target = operator.getTarget();
        List<TableReference> tables = new ArrayList<>();
        List<SqlCondition> conditions = new ArrayList<>();
        flatten(operator.getFrom().getSource(), tables, conditions);
        // A table reference is dropped only when both its name and its alias match the target. The
        // same table under another alias stays in FROM.
        String others = tables.stream()
                .filter(table -> !table.getTableName().equals(target.getTableName())
                        || !Objects.equals(table.getAlias(), target.getAlias()))
                .map(rendering::visit)
                .collect(Collectors.joining(", "));
        // For target x and source x join y on cond, this gives UPDATE x SET ... FROM y WHERE cond.
        // A source that is only the target gets neither FROM nor WHERE.
        return "UPDATE " + rendering.visit(target) + " SET " + rendering.assignments(operator)
                + (others.isEmpty() ? "" : " FROM " + others)
                + (conditions.isEmpty() ? "" : conditions.stream().map(rendering::visit)
                .collect(Collectors.joining(" AND ", " WHERE ", "")));
    }

    /**
     * Walks the left branch first, so ((a join b on p) join c on q) yields tables a, b, c and
     * conditions p, q.
     */
    private static void flatten(TableSource source, List<TableReference> tables, List<SqlCondition> conditions) {
        if (source instanceof JoinedTableSource) {
            JoinedTableSource join = (JoinedTableSource) source;
            flatten(join.getLeft(), tables, conditions);
            tables.add(join.getRight());
            conditions.add(join.getCondition());
        } else {
            tables.add((TableReference) source);
        }
    }

    @Override
    protected String tablesQuery() {
        // format_type yields the type with its modifiers, attnum above 0 skips system columns, and
        // dropped columns are excluded. The left join keeps a table with no columns as one row
        // with a null column name. Kinds r and p are ordinary and partitioned tables.
        return "SELECT c.relname, a.attname, format_type(a.atttypid, a.atttypmod)"
                + " || CASE WHEN a.attnotnull THEN ' NOT NULL' ELSE '' END"
                + " FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace"
                + " LEFT JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped"
                + " WHERE n.nspname = current_schema() AND c.relkind IN ('r', 'p')"
                + " ORDER BY c.relname, a.attnum";
    }

    @Override
    protected String indexesQuery() {
        // With ordinality, each indkey entry gets a position, and positions up to indnkeyatts are
        // key columns, so INCLUDE columns drop out. An expression key's attribute number 0 matches
        // no attribute, which gives a null column name.
        return "SELECT t.relname, i.relname, x.indisunique, x.indisclustered, a.attname"
                + " FROM pg_index x JOIN pg_class i ON i.oid = x.indexrelid JOIN pg_class t ON t.oid = x.indrelid"
                + " JOIN pg_namespace n ON n.oid = t.relnamespace"
                + " CROSS JOIN LATERAL unnest(x.indkey::int2[]) WITH ORDINALITY AS k(attnum, position)"
                + " LEFT JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = k.attnum"
                + " WHERE n.nspname = current_schema() AND k.position <= x.indnkeyatts"
                + " ORDER BY t.relname, i.relname, k.position";
    }

    @Override
    protected String viewsQuery() {
        // Kind v covers plain views only.
        return "SELECT c.relname FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace"
                + " WHERE n.nspname = current_schema() AND c.relkind = 'v' ORDER BY c.relname";
    }
}
