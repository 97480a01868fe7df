/*
 * Builds the step that drops the objects listed by the Clear model together with every object that
 * temporary renames moved aside. The caller supplies the temporary renames and a TableCommitMap,
 * which gives parent tables their post-commit names. All drops go into at most one DDL step. Each
 * drop is guarded by an if-exists condition, so an object that is already gone is skipped rather
 * than failing.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.internal.migrator.DbObjectName;
import com._1c.dmf.internal.migrator.migration.Condition;
import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.internal.migrator.migration.IMigrationStepFactory;
import com._1c.dmf.internal.migrator.migration.SqlOperatorWithConditions;
import com._1c.dmf.model.migration.Clear;
import com._1c.dmf.sql.DbObjectType;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.RenameOperator;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

/**
 * Default implementation of IClearStepFactory.
 */
public class ClearStepFactory implements IClearStepFactory {
    private final IMigrationStepFactory stepFactory;

    @Inject
    public ClearStepFactory(IMigrationStepFactory stepFactory) {
        this.stepFactory = stepFactory;
    }

    @Override
    public List<IMigrationStep> create(
            Clear clear, Collection<RenameOperator> temporaryRenames, TableCommitMap tableCommitMap) {
        // collect names of tables removed by renaming in the whole operation
        Set<SqlIdentifier> deletedTables = Stream.concat(
                temporaryRenames.stream()
                        .filter(rename -> rename.getObjectType().equals(DbObjectType.TABLE))
                        .map(RenameOperator::getNewName),
                clear.getDeletedObjects().stream()
                        .filter(deleted -> deleted.getDbType().equals(DbObjectType.TABLE))
                        .map(Clear.DeletedObject::getName))
                .collect(Collectors.toSet());

        // partitioningBy always yields both the true (index) and false keys, so the get calls
        // below never return null even when one side is empty. For example, a temporary column on
        // a table whose after-commit name is in deletedTables is filtered out.
        Map<Boolean, List<SqlOperatorWithConditions>> temporaryObjectsToDelete = temporaryRenames.stream()
                // skip temporary renames of columns and indexes if the table is also deleted
                .filter(rename ->
                        rename.getParentName() == null || !deletedTables.contains(tableCommitMap.getAfterCommitName(
                                rename.getParentName())))
                // convert to object name with resolving parent by commit reverse mapping
                .map(rename -> DbObjectName.objectName(
                        rename.getObjectType(),
                        rename.getParentName() != null ? tableCommitMap.getAfterCommitName(rename.getParentName())
                                                       : null,
                        rename.getNewName()))
                // split by indexes and others objects
                .collect(Collectors.partitioningBy(
                        objectName -> objectName.getType().equals(DbObjectType.INDEX),
                        Collectors.mapping(this::createDrop, Collectors.toList())));

        // Drop order: temporary indexes first, then the objects listed by Clear in their given
        // order, then the remaining temporary objects such as tables and columns.
        ImmutableList<SqlOperatorWithConditions> operators = ImmutableList.<SqlOperatorWithConditions>builder()
                .addAll(temporaryObjectsToDelete.get(true))
                .addAll(clear.getDeletedObjects().stream()
                        .map(del -> DbObjectName.objectName(del.getDbType(), del.getParentName(), del.getName()))
                        .map(this::createDrop)
                        .iterator())
                .addAll(temporaryObjectsToDelete.get(false))
                .build();
        // An empty operator list yields no step at all rather than an empty DDL step.
        return operators.isEmpty()
               ? ImmutableList.of()
               : ImmutableList.of(stepFactory.createDdlStepWithCondition(operators));
    }

    /**
     * The ifExist condition lets the drop be skipped when the object is absent.
     */
    private SqlOperatorWithConditions createDrop(DbObjectName objectName) {
        return SqlOperatorWithConditions.withConditions(DdlScriptHelper.dropObject(objectName),
                Condition.ifExist(objectName));
    }
}
