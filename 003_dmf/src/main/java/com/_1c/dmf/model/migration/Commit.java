package com._1c.dmf.model.migration;

import com._1c.dmf.sql.DbObjectType;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

/**
 * What puts the new objects in place: renames, run in list order, and the clustered indexes to set after
 * them. A table's rename comes before those of its columns and indexes, which name the table's new name.
 */
public class Commit {

	private final ImmutableList<RenameOperation> renameOperations;
	private final ImmutableList<ClusteredIndexChanges> changedClusteredIndexes;

	public static Commit commit(List<RenameOperation> renameOperations,
			List<ClusteredIndexChanges> changedClusteredIndexes) {
		return new Commit(ImmutableList.copyOf(renameOperations), ImmutableList.copyOf(changedClusteredIndexes));
	}

	private Commit(ImmutableList<RenameOperation> renameOperations,
			ImmutableList<ClusteredIndexChanges> changedClusteredIndexes) {
		this.renameOperations = renameOperations;
		this.changedClusteredIndexes = changedClusteredIndexes;
	}

	public List<RenameOperation> getRenameOperations() {
		return renameOperations;
	}

	public List<ClusteredIndexChanges> getChangedClusteredIndexes() {
		return changedClusteredIndexes;
	}

	/**
	 * A rename of a table, view, column, index or constraint; the parent is the table of the last three and
	 * {@code null} for the others.
	 */
	public static class RenameOperation {

		private final DbObjectType dbObjectType;
		@Nullable
		private final SqlIdentifier parentName;
		private final SqlIdentifier oldName;
		private final SqlIdentifier newName;

		public static RenameOperation renameOperation(DbObjectType dbObjectType, @Nullable SqlIdentifier parentName,
				SqlIdentifier oldName, SqlIdentifier newName) {
			return new RenameOperation(dbObjectType, parentName, oldName, newName);
		}

		private RenameOperation(DbObjectType dbObjectType, @Nullable SqlIdentifier parentName, SqlIdentifier oldName,
				SqlIdentifier newName) {
			this.dbObjectType = Preconditions.checkNotNull(dbObjectType, "dbObjectType must not be null");
			this.parentName = parentName;
			this.oldName = Preconditions.checkNotNull(oldName, "oldName must not be null");
			this.newName = Preconditions.checkNotNull(newName, "newName must not be null");
		}

		public DbObjectType getDbObjectType() {
			return dbObjectType;
		}

		@Nullable
		public SqlIdentifier getParentName() {
			return parentName;
		}

		public SqlIdentifier getOldName() {
			return oldName;
		}

		public SqlIdentifier getNewName() {
			return newName;
		}
	}

	/**
	 * The index that becomes clustered on commit, and the one that was clustered before ({@code null} if
	 * none), which revert restores.
	 */
	public static class ClusteredIndexChanges {

		@Nullable
		private final NewIndex oldIndex;
		private final NewIndex newIndex;

		public static ClusteredIndexChanges clusteredIndexChanges(@Nullable NewIndex oldIndex, NewIndex newIndex) {
			return new ClusteredIndexChanges(oldIndex, newIndex);
		}

		private ClusteredIndexChanges(@Nullable NewIndex oldIndex, NewIndex newIndex) {
			this.oldIndex = oldIndex;
			this.newIndex = Preconditions.checkNotNull(newIndex, "newIndex must not be null");
		}

		@Nullable
		public NewIndex getOldIndex() {
			return oldIndex;
		}

		public NewIndex getNewIndex() {
			return newIndex;
		}
	}
}
