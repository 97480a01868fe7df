package com._1c.dmf.model.migration;

import com._1c.dmf.sql.DbObjectType;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The objects dropped after the commit, named as they are after it.
 */
public class Clear {

	private final ImmutableList<DeletedObject> deletedObjects;

	public static Clear clear(List<DeletedObject> deletedObjects) {
		return new Clear(ImmutableList.copyOf(deletedObjects));
	}

	private Clear(ImmutableList<DeletedObject> deletedObjects) {
		this.deletedObjects = deletedObjects;
	}

	public List<DeletedObject> getDeletedObjects() {
		return deletedObjects;
	}

	/**
	 * An object to drop; the parent is the table of a column, index or constraint and {@code null} for the
	 * others.
	 */
	public static class DeletedObject {

		private final DbObjectType dbType;
		@Nullable
		private final SqlIdentifier parentName;
		private final SqlIdentifier name;

		public static DeletedObject deletedObject(DbObjectType dbType, @Nullable SqlIdentifier parentName,
				SqlIdentifier name) {
			return new DeletedObject(dbType, parentName, name);
		}

		private DeletedObject(DbObjectType dbType, @Nullable SqlIdentifier parentName, SqlIdentifier name) {
			this.dbType = Preconditions.checkNotNull(dbType, "dbType must not be null");
			this.parentName = parentName;
			this.name = Preconditions.checkNotNull(name, "name must not be null");
		}

		public DbObjectType getDbType() {
			return dbType;
		}

		@Nullable
		public SqlIdentifier getParentName() {
			return parentName;
		}

		public SqlIdentifier getName() {
			return name;
		}
	}
}
