/*
 * Holds a rename of a database object of a given kind from an old name to a new one.
 * SqlOperators.rename checks the kind and both names for null but passes the parent through
 * unchecked. Its three-argument form sets the parent to null.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.DbObjectType;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;

import javax.annotation.Nullable;

/**
 * Переименование объекта БД. У колонки, индекса и ограничения родитель - их таблица.
 */
public class RenameOperator extends SqlOperator {

    private final DbObjectType objectType;
    /**
     * Null when the object is built by the three-argument rename.
     */
    private final SqlIdentifier parentName;
    private final SqlIdentifier oldName;
    private final SqlIdentifier newName;

    RenameOperator(DbObjectType objectType, @Nullable SqlIdentifier parentName, SqlIdentifier oldName,
            SqlIdentifier newName) {
        this.objectType = objectType;
        this.parentName = parentName;
        this.oldName = oldName;
        this.newName = newName;
    }

    public DbObjectType getObjectType() {
        return objectType;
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
