/*
 * Builds Source trees with Sources, turns them into row sets through SourceProcessorFactory on a
 * PostgreSQL connection, and checks the rows read. createTables fills items with four rows and
 * groups with groups a and b once for the whole class, and dropSchema removes them after the last
 * test. The tests only read these tables. The read helper opens its own connection and row set per
 * call and collects, for each row, the values of the requested column keys in order. The tests
 * cover SQL sources with parameters, row numbering, filtering, projection, joins, sub-sources,
 * stale rows, and the clone and aggregate visitors.
 */
package com._1c.dmf.sourceframework;

import static com._1c.dmf.sql.SqlIdentifier.name;
import static com._1c.dmf.sql.expressions.SqlExpressions.column;
import static com._1c.dmf.sql.expressions.SqlExpressions.compare;
import static com._1c.dmf.sql.expressions.SqlExpressions.constant;
import static com._1c.dmf.sql.expressions.SqlExpressions.parameter;
import static com._1c.dmf.sql.operators.SqlOperators.from;
import static com._1c.dmf.sql.operators.SqlOperators.item;
import static com._1c.dmf.sql.operators.SqlOperators.join;
import static com._1c.dmf.sql.operators.SqlOperators.select;
import static com._1c.dmf.sql.operators.SqlOperators.table;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com._1c.dmf.TestSchema;
import com._1c.dmf.internal.sourceframework.SourceProcessorFactory;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.columns.Column;
import com._1c.dmf.source.columns.ExternalColumn;
import com._1c.dmf.source.columns.JoinPartColumn;
import com._1c.dmf.source.columns.RowNumber;
import com._1c.dmf.source.columns.SqlColumn;
import com._1c.dmf.source.columns.SubSourceColumn;
import com._1c.dmf.sourceframework.visitor.CloneSqlSourceVisitor;
import com._1c.dmf.sourceframework.visitor.SqlSourceAggregator;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.expressions.ComparisonSqlCondition.Operator;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sqlframework.ISqlConnection;
import com._1c.dmf.sqlframework.visitor.BaseSqlAggregator;
import com._1c.dmf.sqlframework.visitor.CloneSqlVisitor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Row sets of every source kind, read from PostgreSQL through SourceProcessorFactory.
 */
class SourceProcessorTest {

    /**
     * Column keys carry a Java type; a key with the right name but another type is rejected by a
     * row.
     */
    private static final SqlColumn ID = new SqlColumn(name("id"), Integer.class);
    private static final SqlColumn GRP = new SqlColumn(name("grp"), String.class);
    private static final LocalDateTime DAY = LocalDateTime.of(2024, 1, 1, 10, 0, 30);

    /**
     * One schema for the whole class, created in createTables and closed in dropSchema.
     */
    private static TestSchema schema;

    @BeforeAll
    static void createTables() throws Exception {
        schema = new TestSchema();
        // The order of the values in each insert below.
        List<SqlIdentifier> columns = ImmutableList.of(name("id"), name("grp"), name("price"), name("created"),
                name("active"), name("ref"));
        try (ISqlConnection connection = schema.dataSource.getSqlConnection()) {
            connection.execute(SqlOperators.createTable(name("items"), "", ImmutableList.of(
                    SqlOperators.column(name("id"), "integer NOT NULL"), SqlOperators.column(name("grp"), "varchar(10)"),
                    SqlOperators.column(name("price"), "numeric(10,2)"), SqlOperators.column(name("created"), "timestamp"),
                    SqlOperators.column(name("active"), "boolean"), SqlOperators.column(name("ref"), "bytea"))));
            // Row 2 has a NULL price; row 4 has NULLs in created, active and ref and a group, c,
            // that groups does not contain.
            connection.executeBatch(ImmutableList.of(
                    SqlOperators.insert(name("items"), columns, ImmutableList.of(constant(1), constant("a"),
                            constant(new BigDecimal("10.50")), constant(DAY), constant(true), constant(new byte[] { 1 }))),
                    SqlOperators.insert(name("items"), columns, ImmutableList.of(constant(2), constant("a"),
                            constant(null), constant(DAY.plusDays(1)), constant(false), constant(new byte[] { 2 }))),
                    SqlOperators.insert(name("items"), columns, ImmutableList.of(constant(3), constant("b"),
                            constant(new BigDecimal("7.00")), constant(DAY.plusDays(2)), constant(true),
                            constant(new byte[] { 3 }))),
                    SqlOperators.insert(name("items"), columns, ImmutableList.of(constant(4), constant("c"),
                            constant(new BigDecimal("3")), constant(null), constant(null), constant(null)))));
            // Groups holds only a and b, so items row 4 (group c) has no match in the join tests.
            connection.execute(SqlOperators.createTable(name("groups"), "", ImmutableList.of(
                    SqlOperators.column(name("grp"), "varchar(10)"), SqlOperators.column(name("title"), "varchar(20)"))));
            connection.execute(SqlOperators.insert(name("groups"), ImmutableList.of(name("grp"), name("title")),
                    ImmutableList.of(constant("a"), constant("Alpha"))));
            connection.execute(SqlOperators.insert(name("groups"), ImmutableList.of(name("grp"), name("title")),
                    ImmutableList.of(constant("b"), constant("Beta"))));
        }
    }

    @AfterAll
    static void dropSchema() throws Exception {
        schema.close();
    }

    /**
     * SELECT i.id AS id, i.grp AS grp FROM items AS i, all rows.
     */
    private static Source items() {
        // Each call builds a new tree, so several sources in one test can wrap it independently.
        return Sources.sqlSource(select(ImmutableList.of(item(column(name("i"), name("id")), name("id")),
                item(column(name("i"), name("grp")), name("grp"))), from(table(name("items"), name("i"))), null),
                ImmutableList.of());
    }

    /**
     * Column keys can be SqlColumn, Column, JoinPartColumn, a plain String or RowNumber.INSTANCE,
     * as the tests below pass them. All rows are read before the connection closes.
     */
    private static List<List<Object>> read(Source source, Object... columns) {
        try (ISqlConnection connection = schema.dataSource.getSqlConnection();
             IRowSet rowSet = new SourceProcessorFactory().create(connection).createRowSet(source)) {
            List<List<Object>> rows = new ArrayList<>();
            while (rowSet.next()) {
                List<Object> row = new ArrayList<>();
                for (Object column : columns) {
                    row.add(rowSet.getRow().getObject(column));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    private static List<Object> row(@Nullable Object... values) {
        // Arrays.asList accepts nulls, which ImmutableList.of rejects, so expected rows can
        // contain null.
        return java.util.Arrays.asList(values);
    }

    @Test
    void sqlSourceBindsItsParameterAndReadsTheSixTypes() {
        // names and classes pair up by index into one typed SqlColumn key and one select item
        // each.
        String[] names = { "id", "grp", "price", "created", "active", "ref" };
        Class<?>[] classes = { Integer.class, String.class, BigDecimal.class, LocalDateTime.class, Boolean.class,
                byte[].class };
        List<SqlColumn> columns = new ArrayList<>();
        ImmutableList.Builder<com._1c.dmf.sql.operators.SelectItem> items = ImmutableList.builder();
        for (int i = 0; i < names.length; i++) {
            columns.add(new SqlColumn(name(names[i]), classes[i]));
            items.add(item(column(name("i"), name(names[i])), name(names[i])));
        }
        // Filters on i.price > :minPrice; ParamInfo computes the value from the external row, here
        // ignoring it and giving 5.
        Source source = Sources.sqlSource(select(items.build(), from(table(name("items"), name("i"))),
                        compare(Operator.GREATER, column(name("i"), name("price")), parameter("minPrice"))),
                ImmutableList.of(new SqlSource.ParamInfo("minPrice", external -> constant(new BigDecimal("5")))));

        List<List<Object>> rows = read(source, columns.toArray());

        // Rows 1 (10.50) and 3 (7.00) pass; row 2 has a NULL price, which never compares greater,
        // and row 4 has 3.
        assertEquals(2, rows.size());
        // Only the first five values are compared with equals; the byte[] is checked with
        // assertArrayEquals because arrays compare by identity.
        assertEquals(row(1, "a", new BigDecimal("10.50"), DAY, true), rows.get(0).subList(0, 5));
        assertArrayEquals(new byte[] { 1 }, (byte[]) rows.get(0).get(5));
        assertEquals(row(3, "b", new BigDecimal("7.00"), DAY.plusDays(2), true), rows.get(1).subList(0, 5));
    }

    @Test
    void filteredNumberedAndProjectedSourcesComposeOverSql() {
        Column id = new Column("id");
        Column number = new Column("number");
        // Numbers restart for each grp value: ids 1 and 2 in group a get 1 and 2, id 3 in b gets
        // 1, and id 4 in c gets 1.
        Source numbered = Sources.rowNumerator(items(), ImmutableList.of(row -> row.getObject(GRP)), row -> 0);
        // The filter sits above the numbering, so id 3 is removed after it has been numbered and
        // id 4 keeps number 1.
        Source filtered = Sources.filteredSource(numbered, row -> !row.getObject(ID).equals(3));
        // The projection exposes only the keys "id" and "number", read back below with plain
        // Column keys.
        Source projected = Sources.projectionSource(filtered, ImmutableMap.of(
                "id", row -> row.getObject(ID), "number", row -> row.getObject(RowNumber.INSTANCE)));

        assertEquals(ImmutableList.of(row(1, 1), row(2, 2), row(4, 1)), read(projected, id, number));
        // rows with an empty window value share one counter
        Source blanks = Sources.rowNumerator(Sources.fixedDataSource(ImmutableList.of("grp"),
                ImmutableList.of(new Object[] { null }, new Object[] { null })), ImmutableList.of(row -> row.getObject("grp")),
                row -> 0);
        // Rows are read by a String key and by RowNumber.INSTANCE.
        assertEquals(ImmutableList.of(row(null, 1), row(null, 2)), read(blanks, "grp", RowNumber.INSTANCE));
        // A fixed data source on its own returns its rows in the given order.
        assertEquals(ImmutableList.of(row("a"), row("b")),
                read(Sources.fixedDataSource(ImmutableList.of("grp"), ImmutableList.of(new Object[] { "a" },
                        new Object[] { "b" })), "grp"));
    }

    @Test
    void leftJoinKeepsUnmatchedLeftRowsAndInnerJoinDropsThem() {
        // the right side is a projection, with a null value, whose rows the join detaches
        Source groups = Sources.projectionSource(Sources.fixedDataSource(ImmutableList.of("grp", "title"),
                ImmutableList.of(new Object[] { "a", "Alpha" }, new Object[] { "b", null })), ImmutableMap.of(
                "grp", row -> row.getObject("grp"), "title", row -> row.getObject("title")));
        // JoinPartColumn picks one side of the joined row and applies its function to that side's
        // row.
        JoinPartColumn leftId = new JoinPartColumn(JoinPartColumn.Part.LEFT, row -> row.getObject(ID));
        JoinPartColumn title = new JoinPartColumn(JoinPartColumn.Part.RIGHT, row -> row.getObject(new Column("title")));
        // The predicate compares the left grp with the right grp through equals.
        Function<JoinedSources.JoinType, Source> joined = type -> Sources.joinedSources(type, items(), groups,
                row -> row.getObject(new JoinPartColumn(JoinPartColumn.Part.LEFT, left -> left.getObject(GRP)))
                        .equals(row.getObject(new JoinPartColumn(JoinPartColumn.Part.RIGHT, r -> r.getObject(new Column("grp"))))));

        // Inner join: ids 1 and 2 match group a (Alpha), and id 3 matches b, whose title is null.
        // Id 4 (group c) has no match and is dropped.
        assertEquals(ImmutableList.of(row(1, "Alpha"), row(2, "Alpha"), row(3, null)),
                read(joined.apply(JoinedSources.JoinType.INNER), leftId, title));
        // Left join keeps id 4 with a null title; in this output it looks the same as matched id
        // 3.
        assertEquals(ImmutableList.of(row(1, "Alpha"), row(2, "Alpha"), row(3, null), row(4, null)),
                read(joined.apply(JoinedSources.JoinType.LEFT), leftId, title));
    }

    @Test
    void subSourceQueryRunsWithTheValuesOfTheOuterRow() {
        // sub keys the sub-source in the map; group keys the outer value that its parameter reads.
        UUID sub = UUID.randomUUID();
        UUID group = UUID.randomUUID();
        // Parameter g is read from the outer values through ExternalColumn(group).
        Source byGroup = Sources.sqlSource(select(ImmutableList.of(item(column(null, name("id")), name("id"))),
                        from(table(name("items"), null)), compare(Operator.EQUAL, column(null, name("grp")), parameter("g"))),
                ImmutableList.of(new SqlSource.ParamInfo("g",
                        external -> constant(external.getObject(new ExternalColumn(group))))));
        // The outer rows are groups a and c.
        Source source = Sources.sourceWithSubSources(
                Sources.fixedDataSource(ImmutableList.of("grp"), ImmutableList.of(new Object[] { "a" }, new Object[] { "c" })),
                ImmutableMap.of(sub, byGroup));

        try (ISqlConnection connection = schema.dataSource.getSqlConnection();
             IRowSet rowSet = new SourceProcessorFactory().create(connection).createRowSet(source)) {
            List<List<Object>> ids = new ArrayList<>();
            while (rowSet.next()) {
                IRow row = rowSet.getRow();
                // Reading a SubSourceColumn runs byGroup with group bound to the current outer
                // grp; each returned row set is closed before the next outer row.
                try (IRowSet subRows = (IRowSet) row.getObject(
                        new SubSourceColumn(sub, ImmutableMap.of(group, row.getObject("grp"))))) {
                    List<Object> groupIds = new ArrayList<>();
                    while (subRows.next()) {
                        groupIds.add(subRows.getRow().getObject(ID));
                    }
                    ids.add(groupIds);
                }
            }
            // Group a yields ids 1 and 2; group c yields id 4.
            assertEquals(ImmutableList.of(row(1, 2), row(4)), ids);
            // After next() has returned false there is no current row, so getDetachedRow throws.
            assertThrows(SourceException.class, rowSet::getDetachedRow);
        }
    }

    @Test
    void rowsRejectUnknownColumnsAndStalePositions() {
        try (ISqlConnection connection = schema.dataSource.getSqlConnection()) {
            // One processor serves three row sets in turn on the same connection.
            ISourceProcessor processor = new SourceProcessorFactory().create(connection);
            try (IRowSet rowSet = processor.createRowSet(items())) {
                rowSet.next();
                IRow first = rowSet.getRow();
                // Taken while the row set is on row 1, so it keeps row 1's values after the row
                // set moves on.
                IRow detached = rowSet.getDetachedRow();
                // Same name, different Java type: the row rejects the key.
                assertThrows(SourceException.class, () -> first.getObject(new SqlColumn(name("id"), Long.class)));
                // An SQL source row rejects a plain Column key even when the name matches.
                assertThrows(SourceException.class, () -> first.getObject(new Column("id")));
                rowSet.next();
                // After next(), the row from getRow is stale and throws even for a valid key,
                // while the detached row still answers 1.
                assertThrows(SourceException.class, () -> first.getObject(ID));
                assertEquals(1, detached.getObject(ID));
            }
            try (IRowSet rowSet = processor.createRowSet(Sources.projectionSource(items(),
                    ImmutableMap.of("id", row -> row.getObject(ID))))) {
                rowSet.next();
                // A projection row answers only its own keys; price is not one of them.
                assertThrows(SourceException.class, () -> rowSet.getRow().getObject(new Column("price")));
            }
            try (IRowSet rowSet = processor.createRowSet(Sources.filteredSource(items(),
                    row -> row.getObject(ID).equals(1)))) {
                // The first next() reaches id 1, the only row the filter accepts.
                rowSet.next();
                while (rowSet.next()) {
                    // the rejected rows 2..4 are read here
                }
                // Once the row set is exhausted, getRow throws.
                assertThrows(SourceException.class, rowSet::getRow);
            }
        }
    }

    @Test
    void cloneRebuildsTheTreeAndAggregatorFoldsItsSql() {
        // Joins groups g to items i on grp and keeps rows with i.id > :min.
        SelectOperator titles = select(ImmutableList.of(item(column(name("g"), name("title")), name("title"))),
                from(join(table(name("groups"), name("g")), table(name("items"), name("i")),
                        compare(Operator.EQUAL, column(name("g"), name("grp")), column(name("i"), name("grp"))))),
                compare(Operator.GREATER, column(name("i"), name("id")), parameter("min")));
        // The sub-source binds min to 2.
        Source source = Sources.sourceWithSubSources(items(), ImmutableMap.of(UUID.randomUUID(),
                Sources.sqlSource(titles, ImmutableList.of(new SqlSource.ParamInfo("min", external -> constant(2))))));

        // CloneSqlSourceVisitor, driven by CloneSqlVisitor, rebuilds the whole source tree; the
        // copied sub-source is taken back out of the copy.
        SqlSource clone = (SqlSource) ((com._1c.dmf.source.SourceWithSubSources)
                new CloneSqlSourceVisitor(new CloneSqlVisitor()).visit(source)).getSubSources().values().iterator().next();
        // The copy holds a new select object, not the original one.
        assertNotSame(titles, clone.getSelectQuery());
        // The copy runs the same SQL: ids 3 (group b, Beta) and 4 (group c, no group row) pass
        // min, and the join drops id 4, leaving only Beta.
        assertEquals(ImmutableList.of(row("Beta")), read(clone, new SqlColumn(name("title"), String.class)));

        // Starts from an empty set and merges results by set union; only table references and
        // parameters add anything.
        BaseSqlAggregator<Set<String>> namesUsed = new BaseSqlAggregator<Set<String>>(ImmutableSet.of(),
                (a, b) -> Sets.union(a, b).immutableCopy()) {
            @Override
            protected Set<String> visitTableReference(SqlIdentifier tableName, @Nullable SqlIdentifier alias) {
                return ImmutableSet.of(tableName.getName());
            }

            @Override
            protected Set<String> visitParameter(String parameterName) {
                return ImmutableSet.of(":" + parameterName);
            }
        };
        // SqlSourceAggregator walks the SQL of the outer items() source and of the sub-source.
        // items occurs in both, and the union keeps it once.
        assertEquals(ImmutableSet.of("items", "groups", ":min"), new SqlSourceAggregator<>(namesUsed).visit(source));
    }
}
