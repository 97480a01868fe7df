/*
 * Builds the migration steps that undo a migration model: its committed renames, its temporary
 * renames, its clustered index changes and the objects it created. Each SQL operator is paired
 * with ifExist conditions on the objects it touches, so the steps can be checked against the
 * database as it stands at revert time. Committed renames are handled by replaying them forward,
 * tracking the current names of temporarily renamed objects, and then emitting inverse renames in
 * reverse order, split into separate steps at table renames that move those objects.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.internal.migrator.DbObjectName;
import com._1c.dmf.internal.migrator.migration.ClusteredIndexInfo;
import com._1c.dmf.internal.migrator.migration.Condition;
import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.internal.migrator.migration.IMigrationStepFactory;
import com._1c.dmf.internal.migrator.migration.SqlOperatorWithConditions;
import com._1c.dmf.model.migration.Commit;
import com._1c.dmf.model.migration.IndexCreation;
import com._1c.dmf.model.migration.MigrationModel;
import com._1c.dmf.model.migration.SchemaCreation;
import com._1c.dmf.sql.DbObjectType;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.RenameOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

public class RevertStepFactory implements IRevertStepFactory{
  private final IMigrationStepFactory stepFactory;

  @Inject
  public RevertStepFactory(IMigrationStepFactory stepFactory) {
    this.stepFactory = stepFactory;
  }

  @Override
  public List<IMigrationStep> create(MigrationModel model, List<RenameOperator> temporaryRenames) {
    ImmutableList.Builder<IMigrationStep> result = ImmutableList.builder();

    // Step order is fixed: committed renames are undone first, then the temporary renames, then
    // old clustered indexes are restored, and new objects are dropped last; each later group is
    // skipped when it yields no operators.
    result.addAll(revertRenames(model.getCommit().getRenameOperations(), temporaryRenames));
    List<SqlOperatorWithConditions> revertTemporaryRenamesOperators = revertTemporaryRenames(temporaryRenames);
    if (!revertTemporaryRenamesOperators.isEmpty()) {
      result.add(stepFactory.createDdlStepWithCondition(revertTemporaryRenamesOperators));
    }

    List<ClusteredIndexInfo> revertClusteredIndexChanges =
      revertClusteredIndexChanges(model.getCommit().getChangedClusteredIndexes());
    if (!revertClusteredIndexChanges.isEmpty()) {
      result.add(stepFactory.createChangeClusteredIndexes(revertClusteredIndexChanges));
    }

    List<SqlOperatorWithConditions> revertNewObjects = revertNewObjects(model.getSchemaCreation(),
      model.getIndexCreation());
    if (!revertNewObjects.isEmpty()) {
      result.add(stepFactory.createDdlStepWithCondition(revertNewObjects));
    }

    return result.build();
  }

  /**
   * Changes with no old index are skipped, since there is nothing to restore; every other change
   * becomes a ClusteredIndexInfo built from the old index's name, table, uniqueness, columns and
   * tablespace.
   */
  private ImmutableList<ClusteredIndexInfo> revertClusteredIndexChanges(List<Commit.ClusteredIndexChanges> clusteredIndexChanges) {
    return ImmutableList.copyOf(clusteredIndexChanges.stream().filter(ci -> ci.getOldIndex() != null)
      .map(Commit.ClusteredIndexChanges::getOldIndex).map(index -> ClusteredIndexInfo.clusteredIndexInfo(index.getIndexName(),
        index.getTableName(), index.isUnique(), index.getColumns(), index.getIndexTableSpace())).iterator());
  }

  /**
   * Drops views first, then new indexes, then the new columns of changed tables through
   * DdlScriptHelper, then new tables; each drop carries an ifExist condition on the object it
   * drops.
   */
  private ImmutableList<SqlOperatorWithConditions> revertNewObjects(SchemaCreation schemaCreation, IndexCreation indexCreation) {
    return ImmutableList.<SqlOperatorWithConditions>builder()
      .addAll(schemaCreation.getViews().stream()
        .map(v -> SqlOperatorWithConditions.withConditions(SqlOperators.dropView(v.getName()),
          Condition.ifExist(DbObjectName.viewName(v.getName()))))
        .iterator())
      .addAll(indexCreation.getNewIndexes().stream()
        .map(ind -> SqlOperatorWithConditions.withConditions(SqlOperators.dropIndex(ind.getTableName(),
          ind.getIndexName()), Condition.ifExist(DbObjectName.indexName(ind.getTableName(), ind.getIndexName()))))
        .iterator())
      .addAll(schemaCreation.getChangedTables().stream()
        .flatMap(table -> table.getNewColumns().stream()
          .map(column -> SqlOperatorWithConditions.withConditions(
            DdlScriptHelper.dropObject(DbObjectName.columnName(table.getTableName(), column.getName())),
            Condition.ifExist(DbObjectName.columnName(table.getTableName(), column.getName())))))
        .iterator())
      .addAll(schemaCreation.getNewTables().stream()
        .map(table -> SqlOperatorWithConditions.withConditions(SqlOperators.dropTable(table.getName()),
          Condition.ifExist(DbObjectName.tableName(table.getName()))))
        .iterator())
      .build();
  }

  /**
   * Returns steps that must run in the returned order; within each step the inverse renames are
   * also reversed, so the commit's last rename is undone first.
   */
  private ImmutableList<IMigrationStep> revertRenames(List<Commit.RenameOperation> renameOperations,
                                                      List<RenameOperator> temporaryRenames) {
    ImmutableList.Builder<IMigrationStep> result = ImmutableList.builder();

    ImmutableList.Builder<SqlOperatorWithConditions> stepOperatorsBuilder = ImmutableList.builder();
    Map<DbObjectName, Commit.RenameOperation> renamesMap = Maps.newHashMap();
    //Строим лог изменения структуры БД для учета переименования таблиц
    ArrayList<DbObjectName> temporaryObjects = createTemporaryObjectList(temporaryRenames);

    //Для быстрого доступа к объектам, находящимся во временной структуре, и необходимости переименовать
    // строим мультимап
    ArrayListMultimap<SqlIdentifier, Integer> multimap = ArrayListMultimap.create();
    // Only objects with a parent are indexed, because a table rename in the commit changes only
    // the parent part of the names under it.
    for (int i = 0; i < temporaryObjects.size(); i++) {
      DbObjectName name = temporaryObjects.get(i);
      if (name.getParentName() != null) {
        multimap.put(name.getParentName(), i);
      }
    }

    for (Commit.RenameOperation ro : renameOperations) {
      //если переименовывается таблица, то для всех временных объектов в ней обновляем информацию
      // и сбрасываем данные о переименованиях
      if (ro.getDbObjectType().equals(DbObjectType.TABLE)) {
        // removeAll takes the positions out of the old key; putAll below files them under the new
        // table name, so a later rename of that table finds them again.
        List<Integer> toChange = multimap.removeAll(ro.getOldName());
        if (!toChange.isEmpty()) {
          for (Integer i: toChange) {
            DbObjectName oldName = temporaryObjects.get(i);
            // Example: a temporary index I_tmp on T_tmp and a committed rename of T_tmp to T2 turn
            // that entry into index I_tmp on T2.
            temporaryObjects.set(i, DbObjectName.objectName(oldName.getType(), ro.getNewName(), oldName.getName()));
          }
          multimap.putAll(ro.getNewName(), toChange);
          // The operators gathered before this table rename become their own step, because the
          // temporary object names used in later conditions differ from this point on.
          ImmutableList<SqlOperatorWithConditions> stepOperators = stepOperatorsBuilder.build();
          if (!stepOperators.isEmpty()) {
            result.add(stepFactory.createDdlStepWithCondition(stepOperators.reverse()));
          }
          stepOperatorsBuilder = ImmutableList.builder();
        }
      }

      // The operator renames new name back to old name; its conditions combine the objects from
      // getExistingObjectOnRename with every temporary object name as it stands now, and the list
      // is collected at once, so later updates to temporaryObjects do not change it.
      stepOperatorsBuilder.add(SqlOperatorWithConditions.withConditions(SqlOperators.rename(ro.getDbObjectType(),
        ro.getParentName(), ro.getNewName(), ro.getOldName()), Stream.concat(getExistingObjectOnRename(ro, renamesMap)
        .stream(), temporaryObjects.stream()).map(Condition::ifExist).collect(Collectors.toList())));
      // Keyed by the old name, so a later rename whose new name equals this old name can find this
      // one.
      renamesMap.put(DbObjectName.objectName(ro.getDbObjectType(), ro.getParentName(), ro.getOldName()), ro);
    }

    ImmutableList<SqlOperatorWithConditions> stepOperators = stepOperatorsBuilder.build();
    if (!stepOperators.isEmpty()) {
      result.add(stepFactory.createDdlStepWithCondition(stepOperators.reverse()));
    }

    // Example: commit renames column c1 to c2 on T1, table T1 to T2 (moving a temporary object),
    // then column c3 to c4 on T2; the result undoes c4 and T2 in one step, then c2 in a second.
    return result.build().reverse();
  }

  /**
   * Each temporary rename is inverted from new name to old name under an ifExist condition on the
   * new name, and the list is reversed so the last temporary rename is undone first.
   */
  private List<SqlOperatorWithConditions> revertTemporaryRenames(List<RenameOperator> temporaryRenames) {
    return Lists.reverse(temporaryRenames.stream().map(r ->
      SqlOperatorWithConditions.withConditions(SqlOperators.rename(r.getObjectType(), r.getParentName(),
        r.getNewName(), r.getOldName()), Condition.ifExist(DbObjectName.objectName(r.getObjectType(), r.getParentName(), r.getNewName()))))
      .collect(Collectors.toList()));
  }

  private ArrayList<DbObjectName> createTemporaryObjectList(List<RenameOperator> temporaryRenames) {
    // Collectors.toMap throws IllegalStateException if two temporary table renames share an old
    // name.
    Map<SqlIdentifier, SqlIdentifier> tableMaps = temporaryRenames.stream()
      .filter(ro -> ro.getObjectType().equals(DbObjectType.TABLE))
      .collect(Collectors.toMap(RenameOperator::getOldName, RenameOperator::getNewName));

    ArrayList<DbObjectName> result = Lists.newArrayList();
    for (RenameOperator ro : temporaryRenames) {
      result.add(DbObjectName.objectName(ro.getObjectType(), ro.getParentName() == null ? null :
        tableMaps.getOrDefault(ro.getParentName(), ro.getParentName()), ro.getNewName()));
    }

    return result;
  }

  /**
   * Возвращает множество объектов, которые могли не существовать на момент переименования.
   * Для удобства проверки возвращает объекты с учетом переименования таблиц в этом Commit
   * @param ro переименование, которое нужно откатить
   * @param renamesMap карта всех переименований существующих объектов в Commit
   * @return набор объектов, которые могли не существовать на момент переименования
   */
  private Set<DbObjectName> getExistingObjectOnRename(Commit.RenameOperation ro,
                                                      Map<DbObjectName, Commit.RenameOperation> renamesMap) {
    Set<DbObjectName> result =  Sets.newHashSet();

    //Учитываем, что до этого мы могли переименовывать этот объект, поэтому проверяем его
    DbObjectName objectName = DbObjectName.objectName(ro.getDbObjectType(), ro.getParentName(), ro.getNewName());
    result.add(objectName);
    // Example: with a rename of column a to b already recorded and this rename of c to a on T, the
    // result holds column a on T and, through the recursion, column b on T.
    Commit.RenameOperation beforeRO = renamesMap.get(objectName);
    if (beforeRO != null) {
      result.addAll(getExistingObjectOnRename(beforeRO, renamesMap));
    }

    //Учитываем, что мы могли переименовать родительский объект, поэтому проверяем так же и его
    if (ro.getParentName() != null) {
      // Example: for a column on T after a recorded rename of table T to U, the result also holds
      // table U and whatever that rename's own chain adds.
      Commit.RenameOperation parentRename = renamesMap.get(DbObjectName.tableName(ro.getParentName()));
      if (parentRename != null) {
        result.addAll(getExistingObjectOnRename(parentRename, renamesMap));
      }
    }

    return result;
  }

}
