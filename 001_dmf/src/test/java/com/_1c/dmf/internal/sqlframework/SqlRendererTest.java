/*
 * Renders operator trees with SqlRenderer for PostgreSQL and for MSSQL and compares the exact SQL
 * text. Where it matters, it also compares the values bound to the "?" markers. No database is
 * touched. Most cases render the same operator for both DBMSs to show how quoting, indexes,
 * renames, ALTER TABLE and UPDATE ... FROM differ between them.
 */
package com._1c.dmf.internal.sqlframework;

import static com._1c.dmf.sql.SqlIdentifier.name;
import static com._1c.dmf.sql.expressions.SqlExpressions.column;
import static com._1c.dmf.sql.expressions.SqlExpressions.compare;
import static com._1c.dmf.sql.expressions.SqlExpressions.constant;
import static com._1c.dmf.sql.expressions.SqlExpressions.logical;
import static com._1c.dmf.sql.expressions.SqlExpressions.parameter;
import static com._1c.dmf.sql.operators.SqlOperators.from;
import static com._1c.dmf.sql.operators.SqlOperators.item;
import static com._1c.dmf.sql.operators.SqlOperators.select;
import static com._1c.dmf.sql.operators.SqlOperators.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com._1c.dmf.sql.DbObjectType;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.expressions.ComparisonSqlCondition.Operator;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.expressions.LogicalSqlCondition;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sqlframework.DbmsType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The SQL text each DBMS gets, and the values bound to it.
 */
class SqlRendererTest {

    /**
     * Renderers shared by all tests, one per DBMS type.
     */
    private static final SqlRenderer POSTGRES = SqlRenderer.of(DbmsType.POSTGRESQL);
    private static final SqlRenderer MSSQL = SqlRenderer.of(DbmsType.MSSQL);

    private static String pg(SqlOperator operator) {
        // Renders with no parameters and keeps only the text; tests that check bound values call
        // render themselves.
        return POSTGRES.render(operator, ImmutableMap.of()).getText();
    }

    private static String ms(SqlOperator operator) {
        return MSSQL.render(operator, ImmutableMap.of()).getText();
    }

    @Test
    void identifiersAreQuotedWithTheirCaseAndQuotesKept() {
        // The name holds both quote characters, the PostgreSQL one and the MSSQL closing bracket.
        SqlOperator drop = SqlOperators.dropTable(name("My\"Table]"));
        // PostgreSQL doubles only the double quote: My"Table] becomes "My""Table]".
        assertEquals("DROP TABLE \"My\"\"Table]\"", pg(drop));
        // MSSQL doubles only the closing bracket: My"Table] becomes [My"Table]]].
        assertEquals("DROP TABLE [My\"Table]]]", ms(drop));
    }

    @Test
    void valuesAndParametersAreBoundInMarkerOrderNeverSpliced() {
        // A value shaped like SQL, to show that it ends up in the bound values and never in the
        // text.
        Map<String, ConstantSqlExpression> params = ImmutableMap.of("p", constant("x' OR '1'='1"));
        SqlRenderer.RenderedSql sql = POSTGRES.render(select(
                ImmutableList.of(item(constant(7), name("seven")), item(column(name("t"), name("a")), name("A"))),
                from(table(name("T"), name("t"))),
                logical(LogicalSqlCondition.Operator.OR,
                        compare(Operator.EQUAL, column(name("t"), name("a")), parameter("p")),
                        compare(Operator.NOT_EQUAL, column(null, name("b")), constant(null)))), params);

        // Every constant and parameter becomes "?", even the literal 7 and the null. The OR
        // operands are wrapped in parentheses, and a column with a null table renders unqualified.
        assertEquals("SELECT ? AS \"seven\", \"t\".\"a\" AS \"A\" FROM \"T\" AS \"t\""
                + " WHERE (\"t\".\"a\" = ? OR \"b\" <> ?)", sql.getText());
        // Values follow the markers left to right: 7 from the select list, then the value of p,
        // then null from the NOT_EQUAL.
        assertEquals(Arrays.asList(7, "x' OR '1'='1", null), sql.getValues());

        SqlRenderer.RenderedSql insert = MSSQL.render(SqlOperators.insert(name("T"),
                ImmutableList.of(name("a"), name("b")), ImmutableList.of(constant("it's"), constant(true))),
                ImmutableMap.of());
        // MSSQL uses the same "?" markers; the quote in "it's" stays in the bound value.
        assertEquals("INSERT INTO [T] ([a], [b]) VALUES (?, ?)", insert.getText());
        assertEquals(Arrays.asList("it's", true), insert.getValues());

        // A parameter missing from the map fails at render time with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> POSTGRES.render(select(ImmutableList.of(
                item(parameter("missing"), name("m"))), null, null), ImmutableMap.of()));
        // A Long constant is rejected when the node is built, before any rendering.
        assertThrows(IllegalArgumentException.class, () -> constant(1L));
    }

    @Test
    void indexesDifferBetweenTheDbmss() {
        SqlOperator clustered = SqlOperators.createIndex(name("I"), name("T"), true, SqlOperators.clustered(),
                ImmutableList.of(name("b"), name("a")), SqlOperators.dropExisting(), "");
        // PostgreSQL needs three statements joined by "; ": DROP INDEX IF EXISTS stands in for
        // dropExisting, and CLUSTER ON stands in for the clustered flag. The column order b, a is
        // kept.
        assertEquals("DROP INDEX IF EXISTS \"I\"; CREATE UNIQUE INDEX \"I\" ON \"T\" (\"b\", \"a\");"
                + " ALTER TABLE \"T\" CLUSTER ON \"I\"", pg(clustered));
        // MSSQL does it in one statement, with the CLUSTERED keyword and the DROP_EXISTING option.
        assertEquals("CREATE UNIQUE CLUSTERED INDEX [I] ON [T] ([b], [a]) WITH (DROP_EXISTING = ON)", ms(clustered));

        SqlOperator inSpace = SqlOperators.createIndex(name("I"), name("T"), false, false,
                ImmutableList.of(name("a")), "fast");
        assertEquals("CREATE INDEX \"I\" ON \"T\" (\"a\") TABLESPACE \"fast\"", pg(inSpace));
        // MSSQL spells out NONCLUSTERED and places the index with ON [fast] where PostgreSQL uses
        // TABLESPACE.
        assertEquals("CREATE NONCLUSTERED INDEX [I] ON [T] ([a]) ON [fast]", ms(inSpace));

        SqlOperator table = SqlOperators.createTable(name("T"), "fast", ImmutableList.of(
                SqlOperators.column(name("a"), "int NOT NULL")));
        assertEquals("CREATE TABLE \"T\" (\"a\" int NOT NULL) TABLESPACE \"fast\"", pg(table));
        assertEquals("CREATE TABLE [T] ([a] int NOT NULL) ON [fast]", ms(table));

        SqlOperator drop = SqlOperators.dropIndex(name("T"), name("I"));
        // PostgreSQL index names are unique per schema, so DROP INDEX names no table; MSSQL needs
        // ON [T].
        assertEquals("DROP INDEX \"I\"", pg(drop));
        assertEquals("DROP INDEX [I] ON [T]", ms(drop));
    }

    @Test
    void renamesDifferBetweenTheDbmss() {
        SqlOperator column = SqlOperators.rename(DbObjectType.COLUMN, name("T"), name("a"), name("b"));
        assertEquals("ALTER TABLE \"T\" RENAME COLUMN \"a\" TO \"b\"", pg(column));
        SqlRenderer.RenderedSql msColumn = MSSQL.render(column, ImmutableMap.of());
        // MSSQL renames through sp_rename, with both names bound as values; the 'COLUMN' literal
        // selects a column rename.
        assertEquals("EXEC sp_rename ?, ?, 'COLUMN'", msColumn.getText());
        // The old name is bound qualified and bracket-quoted; the new name is bound bare.
        assertEquals(Arrays.asList("[T].[a]", "b"), msColumn.getValues());

        SqlOperator index = SqlOperators.rename(DbObjectType.INDEX, name("T"), name("I"), name("J"));
        assertEquals("ALTER INDEX \"I\" RENAME TO \"J\"", pg(index));
        // An index rename binds the same shape, [T].[I] and J; its text is not checked here.
        assertEquals(Arrays.asList("[T].[I]", "J"), MSSQL.render(index, ImmutableMap.of()).getValues());

        SqlOperator table = SqlOperators.rename(DbObjectType.TABLE, name("T"), name("U"));
        assertEquals("ALTER TABLE \"T\" RENAME TO \"U\"", pg(table));
        SqlRenderer.RenderedSql msTable = MSSQL.render(table, ImmutableMap.of());
        // A table rename passes no object-type argument.
        assertEquals("EXEC sp_rename ?, ?", msTable.getText());
        assertEquals(Arrays.asList("[T]", "U"), msTable.getValues());

        // Only the PostgreSQL text is checked for view and constraint renames.
        assertEquals("ALTER VIEW \"V\" RENAME TO \"W\"",
                pg(SqlOperators.rename(DbObjectType.VIEW, name("V"), name("W"))));
        assertEquals("ALTER TABLE \"T\" RENAME CONSTRAINT \"K\" TO \"L\"",
                pg(SqlOperators.rename(DbObjectType.CONSTRAINT, name("T"), name("K"), name("L"))));
    }

    @Test
    void alterTableActionsDifferBetweenTheDbmss() {
        SqlOperator add = SqlOperators.alterTable(name("T"), ImmutableList.of(
                SqlOperators.addColumn(name("a"), "int"), SqlOperators.addColumn(name("b"), "bit NOT NULL")));
        // PostgreSQL repeats ADD COLUMN for each column.
        assertEquals("ALTER TABLE \"T\" ADD COLUMN \"a\" int, ADD COLUMN \"b\" bit NOT NULL", pg(add));
        // MSSQL writes ADD once, without COLUMN, and lists the columns after it.
        assertEquals("ALTER TABLE [T] ADD [a] int, [b] bit NOT NULL", ms(add));

        SqlOperator drop = SqlOperators.alterTable(name("T"), ImmutableList.of(
                SqlOperators.dropColumn(name("a")), SqlOperators.dropConstraint(name("K"))));
        assertEquals("ALTER TABLE \"T\" DROP COLUMN \"a\", DROP CONSTRAINT \"K\"", pg(drop));
        // MSSQL writes DROP once; each action keeps only its COLUMN or CONSTRAINT word.
        assertEquals("ALTER TABLE [T] DROP COLUMN [a], CONSTRAINT [K]", ms(drop));

        SqlOperator cluster = SqlOperators.alterTable(name("T"), SqlOperators.clusterOn(name("I")));
        assertEquals("ALTER TABLE \"T\" CLUSTER ON \"I\"", pg(cluster));
        // CLUSTER ON has no MSSQL form, so rendering it throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ms(cluster));
    }

    @Test
    void updateFromKeepsTheTargetOutOfThePostgresFrom() {
        // The target T AS x also appears as the left side of the join in FROM.
        SqlOperator update = SqlOperators.update(table(name("T"), name("x")),
                ImmutableList.of(SqlOperators.assign(name("a"), column(name("y"), name("b")))),
                from(SqlOperators.join(table(name("T"), name("x")), table(name("U"), name("y")),
                        compare(Operator.EQUAL, column(name("x"), name("id")), column(name("y"), name("id"))))));
        // PostgreSQL names the target only in UPDATE, keeps U alone in FROM and turns the ON
        // condition into WHERE.
        assertEquals("UPDATE \"T\" AS \"x\" SET \"a\" = \"y\".\"b\" FROM \"U\" AS \"y\""
                + " WHERE \"x\".\"id\" = \"y\".\"id\"", pg(update));
        // MSSQL updates through the alias x and keeps the full join in FROM.
        assertEquals("UPDATE [x] SET [a] = [y].[b] FROM [T] AS [x] INNER JOIN [U] AS [y] ON [x].[id] = [y].[id]",
                ms(update));

        SqlOperator sameTable = SqlOperators.update(table(name("T"), null),
                ImmutableList.of(SqlOperators.assign(name("a"), constant(1))), from(table(name("T"), null)));
        // When FROM holds only the target table, PostgreSQL drops the FROM clause entirely.
        assertEquals("UPDATE \"T\" SET \"a\" = ?", pg(sameTable));
        // MSSQL keeps the redundant FROM [T].
        assertEquals("UPDATE [T] SET [a] = ? FROM [T]", ms(sameTable));
    }
}
