/*
 * Builds one DDL migration step that creates each requested index, first dropping an existing
 * index of the same name when the collected database objects show which table holds it.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.internal.migrator.migration.IMigrationStepFactory;
import com._1c.dmf.model.migration.IndexCreation;
import com._1c.dmf.model.migration.NewIndex;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;

import java.util.List;
import java.util.Set;

public class IndexCreationStepFactory implements IIndexCreationStepFactory {

  private final IMigrationStepFactory stepFactory;

  @Inject
  public IndexCreationStepFactory(IMigrationStepFactory stepFactory) {
    this.stepFactory = stepFactory;
  }

  @Override
  public List<IMigrationStep> create(IndexCreation indexCreation, DatabaseObjectCollection existingObjects) {
    ImmutableList.Builder<SqlOperator> operators = ImmutableList.builder();
    for (NewIndex newIndex : indexCreation.getNewIndexes()) {
      // Example: index IX known only on table A while the new IX targets B gives drop IX on A,
      // then create IX on B; if IX is known on A and B, only the one on B is dropped; if IX is
      // unknown, nothing is dropped.
      Set<SqlIdentifier> tableWithIndex = existingObjects.getTablesWithIndex(newIndex.getIndexName());
      if (tableWithIndex.size() == 1) {
        SqlIdentifier tableName = Iterables.getOnlyElement(tableWithIndex);
        operators.add(SqlOperators.dropIndex(tableName, newIndex.getIndexName()));
      } else if (tableWithIndex.size() > 1 && tableWithIndex.contains(newIndex.getTableName())) {
        operators.add(SqlOperators.dropIndex(newIndex.getTableName(), newIndex.getIndexName()));
      }

      operators.add(SqlOperators.createIndex(newIndex.getIndexName(),
        newIndex.getTableName(), newIndex.isUnique(),
        !SqlOperators.clustered(), newIndex.getColumns(), newIndex.getIndexTableSpace()));
    }

    // All drops and creates go into a single step in request order, so the returned list has one
    // element even when no indexes are requested.
    return ImmutableList.of(stepFactory.createDdlStep(operators.build()));
  }
}
