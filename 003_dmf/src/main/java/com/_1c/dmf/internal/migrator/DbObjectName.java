/*
 * Identifies a database object by its type, an optional parent name and its own name, as a
 * serializable value fit for map keys and set members. The named factories fix the type and parent
 * shape for tables, views, columns and indexes. objectName accepts any type with or without a
 * parent. The constructor rejects a null type or name but lets the parent be null.
 */
package com._1c.dmf.internal.migrator;

import com._1c.dmf.sql.DbObjectType;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The name of a database object: its type, its parent table (for a column, index or constraint; {@code null}
 * for a table or view) and its own name. Names built by any of the factories are equal when these three
 * are.
 */
public final class DbObjectName implements Serializable {

    /**
     * Kept fixed so that serialized names stay readable while the three fields keep their types.
     */
    private static final long serialVersionUID = 1L;

    private final DbObjectType type;
    @Nullable
    private final SqlIdentifier parentName;
    private final SqlIdentifier name;

    public static DbObjectName tableName(SqlIdentifier name) {
        // Tables and views are top-level, so their parent is null, and toString prints them
        // without a dot.
        return objectName(DbObjectType.TABLE, null, name);
    }

    public static DbObjectName viewName(SqlIdentifier name) {
        return objectName(DbObjectType.VIEW, null, name);
    }

    public static DbObjectName columnName(SqlIdentifier tableName, SqlIdentifier name) {
        return objectName(DbObjectType.COLUMN, tableName, name);
    }

    public static DbObjectName indexName(SqlIdentifier tableName, SqlIdentifier name) {
        return objectName(DbObjectType.INDEX, tableName, name);
    }

    /**
     * Nothing checks here that the parent's presence fits the type; that is left to the caller.
     */
    public static DbObjectName objectName(DbObjectType type, @Nullable SqlIdentifier parentName, SqlIdentifier name) {
        return new DbObjectName(type, parentName, name);
    }

    private DbObjectName(DbObjectType type, @Nullable SqlIdentifier parentName, SqlIdentifier name) {
        // A null type or name throws NullPointerException at construction, so equals and hashCode
        // can rely on both being set.
        this.type = Preconditions.checkNotNull(type, "type must not be null");
        this.parentName = parentName;
        this.name = Preconditions.checkNotNull(name, "name must not be null");
    }

    public DbObjectType getType() {
        return type;
    }

    @Nullable
    public SqlIdentifier getParentName() {
        return parentName;
    }

    public SqlIdentifier getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DbObjectName)) {
            return false;
        }
        DbObjectName that = (DbObjectName) o;
        // The parent may be null, so it goes through Objects.equals, while name, checked non-null,
        // can call equals directly.
        return type == that.type && Objects.equals(parentName, that.parentName) && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        // The hash covers the same three fields as equals, so equal names hash alike.
        return Objects.hash(type, parentName, name);
    }

    /**
     * For example "INDEX Goods.Goods_ById" or "TABLE Goods".
     */
    @Override
    public String toString() {
        // A null parent adds no prefix or dot, so a table prints as its type and name only.
        return type + " " + (parentName == null ? "" : parentName + ".") + name;
    }
}
