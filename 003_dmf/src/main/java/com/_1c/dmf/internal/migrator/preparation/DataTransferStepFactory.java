/*
 * Converts each table transfer of a DataTransfer model into one migration step and keeps their
 * order. Three kinds are handled. An update within a table becomes an UPDATE ... FROM step, a
 * transfer inside the database becomes an INSERT from a source, and a transfer that needs
 * server-side processing becomes a server processing step. Any other kind aborts with a
 * MigratorException.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.internal.migrator.migration.IMigrationStepFactory;
import com._1c.dmf.migrator.MigratorException;
import com._1c.dmf.model.migration.DataTransfer;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.operators.SqlOperators;
import com.google.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Default implementation of IDataTransferStepFactory.
 */
public class DataTransferStepFactory implements IDataTransferStepFactory {

    /**
     * Set only by field injection, so an instance created without the injector keeps this field
     * null.
     */
    @Inject
    private IMigrationStepFactory stepFactory;

    @Override
    public List<IMigrationStep> create(DataTransfer dataTransfer) {
        return dataTransfer.getTableTransfers().stream()
                .map(this::createTransferMigrationStep)
                .collect(Collectors.toList());
    }

    private IMigrationStep createTransferMigrationStep(DataTransfer.TableTransfer tableTransfer) {
        // The kinds are tested in this order, so an object matching more than one kind is handled
        // by the first branch that matches.
        if (tableTransfer instanceof DataTransfer.IntraTableTransfer) {
            DataTransfer.IntraTableTransfer intraTableTransfer = (DataTransfer.IntraTableTransfer) tableTransfer;
            // Each column transfer becomes an assignment of its transfer expression to the column,
            // and the table source supplies the FROM clause.
            return stepFactory.createDmlStep(SqlOperators.update(
                    intraTableTransfer.getTableReference(),
                    intraTableTransfer.getColumnTransfers().stream()
                            .map(ct -> SqlOperators.assign(ct.getColumnName(), ct.getTransfer()))
                            .collect(Collectors.toList()),
                    SqlOperators.from(intraTableTransfer.getTableSource())
            ));
        } else if (tableTransfer instanceof DataTransfer.InDatabaseTransfer) {
            DataTransfer.InDatabaseTransfer inDatabaseTransfer = (DataTransfer.InDatabaseTransfer) tableTransfer;
            return stepFactory.createDmlStep(SqlOperators.insert(
                    inDatabaseTransfer.getTableName(),
                    inDatabaseTransfer.getColumns(),
                    inDatabaseTransfer.getSource()
            ));
        } else if (tableTransfer instanceof DataTransfer.TransferWithServerProcessing) {
            DataTransfer.TransferWithServerProcessing transferWithServerProcessing =
                    (DataTransfer.TransferWithServerProcessing) tableTransfer;
            // Column names and transfer expressions are passed as two lists built from the same
            // column transfers, so position i in both refers to the same column.
            return stepFactory.createServerProcessing(
                    transferWithServerProcessing.getTableName(),
                    transferWithServerProcessing.getSource(),
                    transferWithServerProcessing.getFilter(),
                    transferWithServerProcessing.getColumnTransfers().stream()
                            .map(DataTransfer.ColumnTransfer::getColumnName)
                            .collect(Collectors.toList()),
                    transferWithServerProcessing.getColumnTransfers().stream()
                            .map(DataTransfer.ColumnTransfer::getTransfer)
                            .collect(Collectors.toList())
            );
        }
        // Reached only when no branch matched; the message names the transfer class and its table.
        throw new MigratorException(IMessagesList.Messages.table_transfer_type_is_not_supported(tableTransfer.getClass(),
                tableTransfer.getTableName()));
    }
}
