/*
 * Resets and fills a small PostgreSQL table, builds a parameterised SqlSource over it, wraps that
 * source in a projection that computes two named columns, and prints the projected rows. One
 * connection serves both the setup and the read, and the row set is closed before it.
 */
package example;

import static com._1c.dmf.sql.SqlIdentifier.name;
import static com._1c.dmf.sql.expressions.SqlExpressions.column;
import static com._1c.dmf.sql.expressions.SqlExpressions.compare;
import static com._1c.dmf.sql.expressions.SqlExpressions.constant;
import static com._1c.dmf.sql.expressions.SqlExpressions.parameter;
import static com._1c.dmf.sql.operators.SqlOperators.from;
import static com._1c.dmf.sql.operators.SqlOperators.item;
import static com._1c.dmf.sql.operators.SqlOperators.select;
import static com._1c.dmf.sql.operators.SqlOperators.table;

import com._1c.dmf.internal.sourceframework.SourceProcessorFactory;
import com._1c.dmf.internal.sqlframework.JdbcSqlDataSource;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.columns.Column;
import com._1c.dmf.source.columns.SqlColumn;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.expressions.ComparisonSqlCondition;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sqlframework.DbmsType;
import com._1c.dmf.sqlframework.ISqlConnection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.List;

/**
 * Creates a small table "dmf_example_items" (dropped first if it is there), reads the items priced above
 * a parameter through a SqlSource with a projection, and prints the rows.
 */
final class SourcesExample
{
    private SourcesExample()
    {
    }

    /**
     * Expects exactly one argument, the JDBC URL, after the command word.
     */
    static void run(String[] args)
    {
        if (args.length != 1)
        {
            throw new IllegalArgumentException("sources <jdbc url>");
        }
        JdbcSqlDataSource dataSource = new JdbcSqlDataSource(args[0], DbmsType.POSTGRESQL);
        SqlIdentifier items = name("dmf_example_items");
        // The column order here must match the order of the values in each insert below.
        List<SqlIdentifier> columns = ImmutableList.of(name("id"), name("title"), name("price"));
        try (ISqlConnection connection = dataSource.getSqlConnection())
        {
            // Drops the table only if introspection lists it, so the first run and later runs both
            // start from an empty table.
            for (CreateTableOperator table : dataSource.getIntrospection().getTables())
            {
                if (table.getTableName().equals(items))
                {
                    connection.execute(SqlOperators.dropTable(items));
                }
            }
            connection.execute(SqlOperators.createTable(items, "", ImmutableList.of(
                SqlOperators.column(name("id"), "integer NOT NULL"),
                SqlOperators.column(name("title"), "varchar(40)"),
                SqlOperators.column(name("price"), "numeric(10,2)"))));
            // Juice gets a NULL price, and water is priced below the threshold, so neither passes
            // the filter.
            connection.executeBatch(ImmutableList.of(
                SqlOperators.insert(items, columns, ImmutableList.of(constant(1), constant("tea"), constant(new BigDecimal("3.50")))),
                SqlOperators.insert(items, columns, ImmutableList.of(constant(2), constant("coffee"), constant(new BigDecimal("4.20")))),
                SqlOperators.insert(items, columns, ImmutableList.of(constant(3), constant("water"), constant(new BigDecimal("1.00")))),
                SqlOperators.insert(items, columns, ImmutableList.of(constant(4), constant("juice"), constant(null)))));

            // SELECT i.id AS id, i.title AS title, i.price AS price FROM dmf_example_items AS i WHERE i.price > :minPrice
            Source query = Sources.sqlSource(
                select(ImmutableList.of(
                        item(column(name("i"), name("id")), name("id")),
                        item(column(name("i"), name("title")), name("title")),
                        item(column(name("i"), name("price")), name("price"))),
                    from(table(items, name("i"))),
                    compare(ComparisonSqlCondition.Operator.GREATER, column(name("i"), name("price")), parameter("minPrice"))),
                ImmutableList.of(new SqlSource.ParamInfo("minPrice", external -> constant(new BigDecimal("2")))));
            SqlColumn id = new SqlColumn(name("id"), Integer.class);
            SqlColumn title = new SqlColumn(name("title"), String.class);
            SqlColumn price = new SqlColumn(name("price"), BigDecimal.class);
            // The projection names its own columns, "item" and "price with tax", which is how they
            // are read below. The filter drops NULL prices in SQL, because NULL > 2 is not true,
            // so the multiply never sees null. Tea 3.50 × 1.2 gives 4.200 and coffee 4.20 × 1.2
            // gives 5.040.
            Source projection = Sources.projectionSource(query, ImmutableMap.of(
                "item", row -> row.getObject(id) + " " + row.getObject(title),
                "price with tax", row -> ((BigDecimal) row.getObject(price)).multiply(new BigDecimal("1.2"))));

            System.out.println("items priced above 2, with tax:");
            // The factory works over the open connection, so the row set must be read and closed
            // inside this block.
            try (IRowSet rows = new SourceProcessorFactory().create(connection).createRowSet(projection))
            {
                while (rows.next())
                {
                    // Columns are looked up by the names given in the projection, not by the SQL
                    // column names.
                    System.out.println("  " + rows.getRow().getObject(new Column("item")) + ": "
                        + rows.getRow().getObject(new Column("price with tax")));
                }
            }
        }
    }
}
