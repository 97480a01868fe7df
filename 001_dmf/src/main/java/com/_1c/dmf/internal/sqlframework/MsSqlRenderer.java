/*
 * Supplies the SQL Server forms of the statements left to subclasses, plus the three catalog
 * queries read by JdbcDatabaseIntrospection. sp_rename receives its names as bound values. The
 * catalog queries return type text, flags and key columns in the column order the introspection
 * reads.
 */
package com._1c.dmf.internal.sqlframework;

import com._1c.dmf.sql.DbObjectType;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.AlterTableOperator.AlterTableAction;
import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sql.operators.DropOperator;
import com._1c.dmf.sql.operators.RenameOperator;
import com._1c.dmf.sql.operators.UpdateOperator;

import java.util.List;

/**
 * MS SQL Server: [bracketed] names, filegroups (ON fg), CLUSTERED/NONCLUSTERED indexes rebuilt with
 * DROP_EXISTING, index names scoped by their table, sp_rename, and the catalog of the default schema.
 */
class MsSqlRenderer extends SqlRenderer {

    @Override
    protected String quote(SqlIdentifier identifier) {
        // A closing bracket in the name is doubled, so a]b becomes [a]]b].
        return '[' + identifier.getName().replace("]", "]]") + ']';
    }

    @Override
    protected String tableSpace(String tableSpace) {
        return tableSpace.isEmpty() ? "" : " ON " + quote(SqlIdentifier.name(tableSpace));
    }

    @Override
    protected String createIndex(CreateIndexOperator operator) {
        // For example, a unique nonclustered rebuild on filegroup fg reads CREATE UNIQUE
        // NONCLUSTERED INDEX [i] ON [t] (...) WITH (DROP_EXISTING = ON) ON [fg].
        return "CREATE " + (operator.isUnique() ? "UNIQUE " : "") + (operator.isClustered() ? "" : "NON")
                + "CLUSTERED INDEX " + quote(operator.getIndexName()) + " ON " + quote(operator.getTableName())
                + " (" + names(operator.getColumnNames()) + ")"
                + (operator.isDropExisting() ? " WITH (DROP_EXISTING = ON)" : "")
                + tableSpace(operator.getTableSpace());
    }

    @Override
    protected String dropIndex(DropOperator operator) {
        // SQL Server scopes index names by table, so the table must be named.
        return "DROP INDEX " + quote(operator.getName()) + " ON " + quote(operator.getTableName());
    }

    /**
     * ADD and DROP each stand once before a run of their actions: {@code ADD a int, b int},
     * {@code DROP COLUMN a, CONSTRAINT k}.
     */
    @Override
    protected String alterTableActions(List<AlterTableAction> actions) {
        StringBuilder text = new StringBuilder();
        String previousVerb = null;
        for (AlterTableAction action : actions) {
            String name = quote(action.getName());
            String verb = action.getKind() == AlterTableAction.Kind.ADD_COLUMN ? "ADD " : "DROP ";
            // The first action gets no comma, and the verb is written only when it differs from
            // the previous one.
            text.append(previousVerb == null ? "" : ", ").append(verb.equals(previousVerb) ? "" : verb);
            previousVerb = verb;
            switch (action.getKind()) {
                case ADD_COLUMN:
                    text.append(name).append(' ').append(action.getDefinition());
                    break;
                case DROP_COLUMN:
                    text.append("COLUMN ").append(name);
                    break;
                case DROP_CONSTRAINT:
                    text.append("CONSTRAINT ").append(name);
                    break;
                default:
                    // Any other kind, CLUSTER_ON included, fails the whole rendering.
                    throw new IllegalArgumentException(action.getKind() + " is not supported by MS SQL Server");
            }
        }
        return text.toString();
    }

    /**
     * The names go to sp_rename as bound values: the old one in brackets, a column or an index qualified by its
     * table, the new one as it is.
     */
    @Override
    protected String rename(RenameOperator operator, Rendering rendering) {
        DbObjectType type = operator.getObjectType();
        boolean ofTable = type == DbObjectType.COLUMN || type == DbObjectType.INDEX;
        // For column c of table t the old name is [t].[c]. Tables and other objects use their
        // bracketed name alone.
        String objectName = (ofTable ? quote(operator.getParentName()) + "." : "") + quote(operator.getOldName());
        // The third argument, the object type's string form in quotes, is given only for columns
        // and indexes.
        return "EXEC sp_rename " + rendering.bind(objectName) + ", " + rendering.bind(operator.getNewName().getName())
                + (ofTable ? ", '" + type + "'" : "");
    }

    @Override
    protected String update(UpdateOperator operator, Rendering rendering) {
        // With an alias, the UPDATE names the alias, so it refers to the table as it stands in the
        // FROM source.
        SqlIdentifier target = operator.getTarget().getAlias() == null
                ? operator.getTarget().getTableName()
                : operator.getTarget().getAlias();
        return "UPDATE " + quote(target) + " SET " + rendering.assignments(operator) + " FROM "
                + rendering.visit(operator.getFrom());
    }

    @Override
    protected String tablesQuery() {
        // Column three rebuilds the declared type. Character and binary lengths come from
        // max_length, where -1 means max. nvarchar and nchar take two bytes a character, so
        // max_length 100 gives nvarchar(50). numeric and decimal get precision and scale, and
        // datetime2 and time get their scale. NOT NULL is appended for non-nullable columns.
        // SCHEMA_ID() without an argument is the caller's default schema.
        return "SELECT t.name, c.name, ty.name + CASE"
                + " WHEN ty.name IN ('varchar', 'char', 'varbinary', 'binary') THEN '(' + CASE WHEN c.max_length = -1"
                + " THEN 'max' ELSE CAST(c.max_length AS varchar(10)) END + ')'"
                + " WHEN ty.name IN ('nvarchar', 'nchar') THEN '(' + CASE WHEN c.max_length = -1"
                + " THEN 'max' ELSE CAST(c.max_length / 2 AS varchar(10)) END + ')'"
                + " WHEN ty.name IN ('numeric', 'decimal') THEN '(' + CAST(c.precision AS varchar(10)) + ','"
                + " + CAST(c.scale AS varchar(10)) + ')'"
                + " WHEN ty.name IN ('datetime2', 'time') THEN '(' + CAST(c.scale AS varchar(10)) + ')'"
                + " ELSE '' END + CASE WHEN c.is_nullable = 0 THEN ' NOT NULL' ELSE '' END"
                + " FROM sys.tables t JOIN sys.columns c ON c.object_id = t.object_id"
                + " JOIN sys.types ty ON ty.user_type_id = c.user_type_id"
                + " WHERE t.schema_id = SCHEMA_ID() ORDER BY t.name, c.column_id";
    }

    @Override
    protected String indexesQuery() {
        // Type 1 is clustered and type 2 nonclustered, so heaps and other kinds are skipped.
        // Included columns drop out, leaving key columns in key order. The clustered flag is cast
        // to bit so it reads as a boolean.
        return "SELECT t.name, i.name, i.is_unique, CAST(CASE WHEN i.type = 1 THEN 1 ELSE 0 END AS bit), c.name"
                + " FROM sys.indexes i JOIN sys.tables t ON t.object_id = i.object_id"
                + " JOIN sys.index_columns ic ON ic.object_id = i.object_id AND ic.index_id = i.index_id"
                + " AND ic.is_included_column = 0"
                + " JOIN sys.columns c ON c.object_id = ic.object_id AND c.column_id = ic.column_id"
                + " WHERE t.schema_id = SCHEMA_ID() AND i.type IN (1, 2)"
                + " ORDER BY t.name, i.name, ic.key_ordinal";
    }

    @Override
    protected String viewsQuery() {
        return "SELECT name FROM sys.views WHERE schema_id = SCHEMA_ID() ORDER BY name";
    }
}
