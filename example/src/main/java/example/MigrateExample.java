/*
 * Resets and fills a small PostgreSQL table, then runs a full migration on it through the migrator
 * from a Guice injector. The steps follow a fixed order: create, execute, commit, delete. Their
 * only state is the database reached through the one data source. model() gives every stage of the
 * migration model in the order migrationModel takes them. Most stages are empty; the work is a new
 * table, a per-row transfer that computes the price, a control over the new table, and a rename on
 * commit.
 */
package example;

import static com._1c.dmf.model.migration.Clear.clear;
import static com._1c.dmf.model.migration.Commit.RenameOperation.renameOperation;
import static com._1c.dmf.model.migration.Commit.commit;
import static com._1c.dmf.model.migration.Control.ControlItem.controlItem;
import static com._1c.dmf.model.migration.Control.control;
import static com._1c.dmf.model.migration.DataModification.dataModification;
import static com._1c.dmf.model.migration.DataTransfer.ColumnTransfer.columnTransfer;
import static com._1c.dmf.model.migration.DataTransfer.TransferWithServerProcessing.transferWithServerProcessing;
import static com._1c.dmf.model.migration.DataTransfer.dataTransfer;
import static com._1c.dmf.model.migration.IndexCreation.indexCreation;
import static com._1c.dmf.model.migration.MigrationModel.migrationModel;
import static com._1c.dmf.model.migration.SchemaCreation.NewTable.newTable;
import static com._1c.dmf.model.migration.SchemaCreation.schemaCreation;
import static com._1c.dmf.sql.SqlIdentifier.name;
import static com._1c.dmf.sql.expressions.SqlExpressions.column;
import static com._1c.dmf.sql.expressions.SqlExpressions.compare;
import static com._1c.dmf.sql.expressions.SqlExpressions.constant;
import static com._1c.dmf.sql.operators.SqlOperators.from;
import static com._1c.dmf.sql.operators.SqlOperators.item;
import static com._1c.dmf.sql.operators.SqlOperators.select;
import static com._1c.dmf.sql.operators.SqlOperators.table;

import com._1c.dmf.internal.migrator.MigratorModule;
import com._1c.dmf.internal.sqlframework.JdbcSqlDataSource;
import com._1c.dmf.migrator.ControlResult;
import com._1c.dmf.migrator.IMigrator;
import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.model.migration.MigrationModel;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.columns.SqlColumn;
import com._1c.dmf.sql.DbObjectType;
import com._1c.dmf.sql.ISqlRowSet;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.expressions.ComparisonSqlCondition;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sqlframework.DbmsType;
import com._1c.dmf.sqlframework.ISqlConnection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/**
 * Creates the table "dmf_example_goods" (id, title) with three rows (dropped first if it is there) and gives
 * it a price column: the migrator builds "dmf_example_goods_ng" with the price worked out here from the title
 * (1.10 a letter), reports the goods priced above 5 by a control, and on commit puts the new table in place
 * of the old one, which the clear drops. Prints the control results and the resulting table.
 */
final class MigrateExample
{
    /**
     * NEW_GOODS is the table the migration fills; the commit renames it to GOODS.
     */
    private static final SqlIdentifier GOODS = name("dmf_example_goods");
    private static final SqlIdentifier NEW_GOODS = name("dmf_example_goods_ng");
    private static final SqlIdentifier ID = name("id");
    private static final SqlIdentifier TITLE = name("title");
    private static final SqlIdentifier PRICE = name("price");

    private MigrateExample()
    {
    }

    /**
     * Expects exactly one argument, the JDBC URL, after the command word.
     */
    static void run(String[] args)
    {
        if (args.length != 1)
        {
            throw new IllegalArgumentException("migrate <jdbc url>");
        }
        // The DBMS type is fixed to PostgreSQL here and in MigratorModule, so the URL must point
        // at a PostgreSQL database.
        JdbcSqlDataSource dataSource = new JdbcSqlDataSource(args[0], DbmsType.POSTGRESQL);
        // The setup connection is closed before the migrator starts, so the migration opens its
        // own connections from the data source.
        try (ISqlConnection connection = dataSource.getSqlConnection())
        {
            // Both tables are dropped if present, so a run left half-done earlier, with the new
            // table still in place, does not stop the next one.
            for (CreateTableOperator table : dataSource.getIntrospection().getTables())
            {
                if (table.getTableName().equals(GOODS) || table.getTableName().equals(NEW_GOODS))
                {
                    connection.execute(SqlOperators.dropTable(table.getTableName()));
                }
            }
            connection.execute(SqlOperators.createTable(GOODS, "", ImmutableList.of(
                SqlOperators.column(ID, "integer NOT NULL"), SqlOperators.column(TITLE, "varchar(40)"))));
            // Three rows whose title lengths, 3, 6 and 5, give the prices in the transfer below.
            connection.executeBatch(ImmutableList.of(
                SqlOperators.insert(GOODS, ImmutableList.of(ID, TITLE), ImmutableList.of(constant(1), constant("tea"))),
                SqlOperators.insert(GOODS, ImmutableList.of(ID, TITLE), ImmutableList.of(constant(2), constant("coffee"))),
                SqlOperators.insert(GOODS, ImmutableList.of(ID, TITLE), ImmutableList.of(constant(3), constant("water")))));
        }

        IMigrator migrator = Guice.createInjector(new MigratorModule(DbmsType.POSTGRESQL)).getInstance(IMigrator.class);
        // The order matters. executeMigration returns the control results, commit swaps the
        // tables, and deleteMigration comes last, after the data is in place.
        migrator.createMigration(dataSource, model());
        List<ControlResult> results = migrator.executeMigration(dataSource);
        migrator.commitMigration(dataSource);
        migrator.deleteMigration(dataSource);

        System.out.println("control results:");
        for (ControlResult result : results)
        {
            System.out.println("  " + result.getStaticInfo() + ": " + result.getData());
        }
        // After the commit GOODS names the table built by the migration, so it has the price
        // column the setup never created.
        System.out.println(GOODS + " after the commit (id | title | price):");
        try (ISqlConnection connection = dataSource.getSqlConnection();
             ISqlRowSet rows = connection.executeQuery(select(ImmutableList.of(item(column(null, ID), ID),
                 item(column(null, TITLE), TITLE), item(column(null, PRICE), PRICE)), from(table(GOODS, null)), null),
                 ImmutableMap.of()))
        {
            while (rows.next())
            {
                System.out.println("  " + rows.getInteger(ID) + " | " + rows.getString(TITLE) + " | "
                    + rows.getBigDecimal(PRICE));
            }
        }
    }

    private static MigrationModel model()
    {
        SqlColumn id = new SqlColumn(ID, Integer.class);
        SqlColumn title = new SqlColumn(TITLE, String.class);
        // Reads id and title from the old table, one row per good, with no parameters.
        Source goods = Sources.sqlSource(select(ImmutableList.of(item(column(null, ID), ID),
            item(column(null, TITLE), TITLE)), from(table(GOODS, null)), null), ImmutableList.of());
        // Runs against the new table, so it can filter on price: with tea 3.30, coffee 6.60 and
        // water 5.50, it reports coffee and water.
        Source expensive = Sources.sqlSource(select(ImmutableList.of(item(column(null, ID), ID),
                item(column(null, TITLE), TITLE)), from(table(NEW_GOODS, null)),
            compare(ComparisonSqlCondition.Operator.GREATER, column(null, PRICE), constant(new BigDecimal("5")))),
            ImmutableList.of());
        // Each row of goods is processed in Java: id and title are copied as constants, and price
        // is 1.10 times the title's length. For "coffee" that is 1.10 × 6 = 6.60. The cast
        // requires every title to be non-null, which holds for the three rows inserted. The
        // control results carry id and title for each row the control source returns.
        return migrationModel(
            control(ImmutableList.of()),
            schemaCreation(ImmutableList.of(newTable(NEW_GOODS, "", ImmutableList.of(
                SqlOperators.column(ID, "integer NOT NULL"), SqlOperators.column(TITLE, "varchar(40)"),
                SqlOperators.column(PRICE, "numeric(10,2) NOT NULL")), null)), ImmutableList.of(), ImmutableList.of()),
            dataTransfer(ImmutableList.of(transferWithServerProcessing(NEW_GOODS, goods, null, ImmutableList.of(
                columnTransfer(ID, row -> constant(row.getObject(id))),
                columnTransfer(TITLE, row -> constant(row.getObject(title))),
                columnTransfer(PRICE, row -> constant(new BigDecimal("1.10")
                    .multiply(BigDecimal.valueOf(((String) row.getObject(title)).length())))))))),
            indexCreation(ImmutableList.of()),
            control(ImmutableList.of(controlItem(
                ControlStaticInfo.staticInfo("priced above 5", "Catalog.Goods", new UUID(0, 1)), expensive, ImmutableList.of(row -> row.getObject(id), row -> row.getObject(title))))),
            dataModification(ImmutableList.of()),
            commit(ImmutableList.of(renameOperation(DbObjectType.TABLE, null, NEW_GOODS, GOODS)), ImmutableList.of()),
            clear(ImmutableList.of()));
    }
}
