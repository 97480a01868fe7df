/*
 * Turns a commit's rename operations into two ordered lists of SQL renames and a table-name map.
 * The builder records each rename in turn. When the rename's target name is held by an existing
 * table, view, column or index that no earlier operation moved away, it first queues a rename of
 * that holder to a fresh temporary name. The temporary list must run before the model list so that
 * the targets are free. A table cannot be renamed after columns or indexes were renamed under its
 * old name.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.internal.migrator.DbObjectName;
import com._1c.dmf.migrator.InvalidMigrationModelException;
import com._1c.dmf.model.migration.Commit;
import com._1c.dmf.sql.DbObjectType;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.RenameOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com.google.common.base.Joiner;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

class CommitRenames {
    private final ImmutableList<RenameOperator> temporaryRenames;
    /**
     * Holds one rename per commit operation in input order, including object types other than
     * table, column and index.
     */
    private final ImmutableList<RenameOperator> fromModelRenames;
    private final TableCommitMap tableCommitMap;

    /**
     * Starts a builder that checks name clashes against the given snapshot of existing objects.
     */
    public static CommitRenamesBuilder builder(DatabaseObjectCollection existingObjects) {
        return new CommitRenamesBuilder(existingObjects);
    }

    private CommitRenames(
            ImmutableList<RenameOperator> temporaryRenames,
            ImmutableList<RenameOperator> fromModelRenames,
            TableCommitMap tableCommitMap) {
        this.temporaryRenames = temporaryRenames;
        this.fromModelRenames = fromModelRenames;
        this.tableCommitMap = tableCommitMap;
    }

    public ImmutableList<RenameOperator> getTemporaryRenames() {
        return temporaryRenames;
    }

    public ImmutableList<RenameOperator> getFromModelRenames() {
        return fromModelRenames;
    }

    public TableCommitMap getTableCommitMap() {
        return tableCommitMap;
    }

    static class CommitRenamesBuilder {
        private final DatabaseObjectCollection existingObjects;
        private final TemporaryNamesManager temporaryNamesManager;

        /**
         * Holds table renames keyed by new name, with the old name as the value. BiMap.put throws
         * IllegalArgumentException if one old name is renamed to two different new names.
         */
        private final BiMap<SqlIdentifier, SqlIdentifier> renamedTables = HashBiMap.create();
        /**
         * Holds the old column names renamed so far, keyed by the parent table name exactly as the
         * operation gives it.
         */
        private final Multimap<SqlIdentifier, SqlIdentifier> renamedColumns = HashMultimap.create();
        /**
         * Works like renamedColumns, but for index renames.
         */
        private final Multimap<SqlIdentifier, SqlIdentifier> renamedIndexes = HashMultimap.create();
        /**
         * Maps each existing table name to the temporary name it was moved to.
         */
        private final Map<SqlIdentifier, SqlIdentifier> temporaryRenamedTables = Maps.newHashMap();

        private final ImmutableList.Builder<RenameOperator> temporaryRenames = ImmutableList.builder();
        private final ImmutableList.Builder<RenameOperator> fromModelRenames = ImmutableList.builder();

        private CommitRenamesBuilder(DatabaseObjectCollection existingObjects) {
            this.existingObjects = existingObjects;
            temporaryNamesManager = new TemporaryNamesManager(existingObjects);
        }

        /**
         * Combines old-to-new model names with existing-to-temporary names. For example, renaming
         * A to B while a table B exists yields A→B and B→temp.
         */
        public CommitRenames build() {
            ImmutableMap.Builder<SqlIdentifier, SqlIdentifier> tableCommitMapBuilder = ImmutableMap.builder();
            tableCommitMapBuilder.putAll(renamedTables.inverse());
            tableCommitMapBuilder.putAll(temporaryRenamedTables);
            return new CommitRenames(temporaryRenames.build(),
                    fromModelRenames.build(),
                    TableCommitMap.tableCommitMap(tableCommitMapBuilder.build()));
        }

        public CommitRenamesBuilder addAll(List<Commit.RenameOperation> renameOperations) {
            renameOperations.forEach(this::add);
            return this;
        }

        /**
         * Each operation first queues any temporary rename it needs and then records itself, so
         * the clash checks see only earlier operations. Other object types get no clash check but
         * still produce a model rename.
         */
        public CommitRenamesBuilder add(Commit.RenameOperation ro) {
            if (ro.getDbObjectType().equals(DbObjectType.TABLE)) {
                addTemporaryTableRenameIfNeeded(ro.getOldName(), ro.getNewName());
                renamedTables.put(ro.getNewName(), ro.getOldName());
            } else if (ro.getDbObjectType().equals(DbObjectType.COLUMN)) {
                addTemporaryColumnRenameIfNeeded(ro.getParentName(), ro.getOldName(), ro.getNewName());
                renamedColumns.put(ro.getParentName(), ro.getOldName());
            } else if (ro.getDbObjectType().equals(DbObjectType.INDEX)) {
                addTemporaryIndexRenameIfNeeded(ro.getParentName(), ro.getOldName(), ro.getNewName());
                renamedIndexes.put(ro.getParentName(), ro.getOldName());
            }
            fromModelRenames.add(SqlOperators.rename(ro.getDbObjectType(), ro.getParentName(), ro.getOldName(),
                    ro.getNewName()));
            return this;
        }

        private void addTemporaryTableRenameIfNeeded(SqlIdentifier oldName, SqlIdentifier newName) {
            if (renamedColumns.containsKey(oldName)) {
                throw new InvalidMigrationModelException(
                        IMessagesList.Messages.columns_was_renamed_before_table(
                                Joiner.on(", ").join(renamedColumns.get(oldName)), oldName));
            }
            if (renamedIndexes.containsKey(oldName)) {
                throw new InvalidMigrationModelException(
                        IMessagesList.Messages.indexes_was_renamed_before_table(
                                Joiner.on(", ").join(renamedIndexes.get(oldName)), oldName));
            }

            // If an earlier operation renamed the table called newName away, that name is already
            // free. For example, B→C followed by A→B needs no temporary rename.
            if (renamedTables.containsValue(newName)) {
                return;
            }

            // Views are matched too, and the holder keeps its own object type in the temporary
            // rename.
            DbObjectName existingTable = existingObjects.getTableOrViewName(newName);
            if (existingTable != null) {
                SqlIdentifier tempName = temporaryNamesManager.getNextTempTableName();
                temporaryRenames.add(SqlOperators.rename(existingTable.getType(), existingTable.getName(), tempName));
                temporaryRenamedTables.put(existingTable.getName(), tempName);
            }
        }

        private void addTemporaryColumnRenameIfNeeded(
                SqlIdentifier tableName, SqlIdentifier oldName, SqlIdentifier newName) {
            // The parent is the table's post-rename name; mapping it back through renamedTables
            // finds the table in the existing snapshot.
            SqlIdentifier oldTableName = renamedTables.getOrDefault(tableName, tableName);
            // A clash exists only when the old table has a column named newName that no earlier
            // rename on this table already moved away. For example, renaming x to y on a table
            // that still has y first moves y to a temporary name, on the table's temporary name if
            // the table was moved aside.
            if (existingObjects.getColumnNames(oldTableName).contains(newName)
                    && !renamedColumns.get(tableName).contains(newName)) {
                temporaryRenames.add(SqlOperators.rename(DbObjectType.COLUMN,
                        temporaryRenamedTables.getOrDefault(oldTableName, oldTableName),
                        newName,
                        temporaryNamesManager.getNextTempColumnName(oldTableName)));
            }
        }

        private void addTemporaryIndexRenameIfNeeded(
                SqlIdentifier tableName, SqlIdentifier oldName, SqlIdentifier newName) {
            SqlIdentifier tableForRenameIndex = getTableFromTempRenameIndex(tableName, newName);
            if (tableForRenameIndex != null) {
                temporaryRenames.add(SqlOperators.rename(DbObjectType.INDEX,
                        tableForRenameIndex,
                        newName,
                        temporaryNamesManager.getNextTempIndexName()));
            }
        }

        @Nullable
        private SqlIdentifier getTableFromTempRenameIndex(SqlIdentifier tableName, SqlIdentifier newName) {
            SqlIdentifier result = null;
            Set<SqlIdentifier> tables = existingObjects.getTablesWithIndex(newName);
            // With several holders, the index is moved aside only on the renamed index's own
            // table, and only if that table has newName and no earlier rename on it already moved
            // that index away.
            if (tables.size() > 1) {
                SqlIdentifier oldTableName = renamedTables.getOrDefault(tableName, tableName);
                if (tables.contains(oldTableName) && !renamedIndexes.get(tableName).contains(newName)) {
                    result = oldTableName;
                }
            } else if (tables.size() == 1) {
                SqlIdentifier oldTableName = Iterables.getOnlyElement(tables);
                if (!renamedIndexes.get(renamedTables.inverse().getOrDefault(oldTableName, oldTableName))
                        .contains(newName)) {
                    result = oldTableName;
                }
            }
            // A holder that was itself moved aside is addressed by its temporary name; null means
            // no temporary rename is needed.
            return result == null ? null : temporaryRenamedTables.getOrDefault(result, result);
        }
    }
}
