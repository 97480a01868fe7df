/*
 * Indexes a flat list of database object names into three lookups: tables and views by their own
 * name, the parent names carrying each index name, and the column names under each parent. The
 * varargs factory sorts each object by its type and hands the built collections to the map-based
 * factory, which holds them as immutable Guava collections. Instances are read-only after
 * construction and compare by the contents of all three lookups.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.internal.migrator.DbObjectName;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;

import java.util.Map;

import javax.annotation.Nullable;

public class DatabaseObjectCollection {

  /**
   * Keyed by the object's own name, so a table and a view with the same name cannot both be
   * collected: the Guava builder rejects duplicate keys when built.
   */
  private final ImmutableMap<SqlIdentifier, DbObjectName> tablesAndViews;
  /**
   * Maps an index name to the parent name of every index with that name, so one index name can
   * point at several tables.
   */
  private final ImmutableSetMultimap<SqlIdentifier, SqlIdentifier> indexes;
  /**
   * Maps a parent name to its column names; duplicate pairs collapse because the multimap is
   * set-based.
   */
  private final ImmutableSetMultimap<SqlIdentifier, SqlIdentifier> columns;

  public static DatabaseObjectCollection databaseObjectCollection(DbObjectName... name) {
    ImmutableMap.Builder<SqlIdentifier, DbObjectName> tableAndViews = ImmutableMap.builder();
    ImmutableSetMultimap.Builder<SqlIdentifier, SqlIdentifier> indexes =
      ImmutableSetMultimap.builder();
    ImmutableSetMultimap.Builder<SqlIdentifier, SqlIdentifier> columns =
      ImmutableSetMultimap.builder();

    for (DbObjectName objectName : name) {
      switch (objectName.getType()) {
        case TABLE:
        case VIEW:
          tableAndViews.put(objectName.getName(), objectName);
          break;
        case COLUMN:
          columns.put(objectName.getParentName(), objectName.getName());
          break;
        case INDEX:
          indexes.put(objectName.getName(), objectName.getParentName());
          break;
        // Types other than table, view, column and index, such as constraints, are not collected.
        default:
      }
    }

    return databaseObjectCollection(tableAndViews.build(), indexes.build(), columns.build());
  }

  public static DatabaseObjectCollection databaseObjectCollection(
    Map<SqlIdentifier, DbObjectName> tablesAndViews, Multimap<SqlIdentifier,
    SqlIdentifier> indexes, Multimap<SqlIdentifier, SqlIdentifier> columns) {
    return new DatabaseObjectCollection(ImmutableMap.copyOf(tablesAndViews),
      ImmutableSetMultimap.copyOf(indexes), ImmutableSetMultimap.copyOf(columns));
  }

  private DatabaseObjectCollection(
    ImmutableMap<SqlIdentifier, DbObjectName> tablesAndViews,
    ImmutableSetMultimap<SqlIdentifier, SqlIdentifier> indexes,
    ImmutableSetMultimap<SqlIdentifier, SqlIdentifier> columns) {
    this.tablesAndViews = tablesAndViews;
    this.indexes = indexes;
    this.columns = columns;
  }

  /**
   * Returns null when no table or view of that name was collected.
   */
  @Nullable
  public DbObjectName getTableOrViewName(SqlIdentifier name) {
    return tablesAndViews.get(name);
  }

  /**
   * Gives an empty set, not null, for an unknown index name; IndexCreationStepFactory chooses
   * whether and where to drop an index from this set's size.
   */
  public ImmutableSet<SqlIdentifier> getTablesWithIndex(SqlIdentifier name) {
    return indexes.get(name);
  }

  ImmutableSet<SqlIdentifier> getColumnNames(SqlIdentifier tableName) {
    return columns.get(tableName);
  }

  @Override
  public boolean equals(Object value) {
    if (this == value) {
      return true;
    }
    if (!(value instanceof DatabaseObjectCollection)) {
      return false;
    }
    DatabaseObjectCollection that = (DatabaseObjectCollection)value;
    if (!tablesAndViews.equals(that.tablesAndViews)) {
      return false;
    }
    if (!indexes.equals(that.indexes)) {
      return false;
    }

    return columns.equals(that.columns);
  }

  @Override
  public int hashCode() {
    int result = tablesAndViews.hashCode();
    result = 31 * result + indexes.hashCode();
    result = 31 * result + columns.hashCode();
    return result;
  }
}
