/*
 * Holds a precondition on a database object: the object either must exist or must be absent. The
 * two static factories are the only way to create one. DdlWithConditionMigrationStep tests
 * conditions by comparing the wrapped DbObjectName against a set of names read from the database,
 * so equals and hashCode must agree with DbObjectName's own.
 */
package com._1c.dmf.internal.migrator.migration;

import com._1c.dmf.internal.migrator.DbObjectName;

import java.io.Serializable;

public class Condition implements Serializable {

    public enum ConditionType {
        IF_EXIST, IF_NOT_EXIST
    }

    private final ConditionType type;

    /**
     * It is compared by equality with names built from introspection, so it must be built with the
     * same DbObjectName factory (table, column, index or view) that the introspection side uses.
     */
    private final DbObjectName dbObjectName;

    public static Condition ifExist(DbObjectName dbObjectName) {
        return new Condition(ConditionType.IF_EXIST, dbObjectName);
    }

    public static Condition ifNotExist(DbObjectName dbObjectName) {
        return new Condition(ConditionType.IF_NOT_EXIST, dbObjectName);
    }

    private Condition(ConditionType type, DbObjectName dbObjectName) {
        this.type = type;
        this.dbObjectName = dbObjectName;
    }

    public ConditionType getType() {
        return type;
    }

    public DbObjectName getDbObjectName() {
        return dbObjectName;
    }

    /**
     * Produces text such as ifNotExist(<name>), where the name part comes from the DbObjectName's
     * own toString.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        switch (type) {
            case IF_EXIST:
                sb.append("ifExist");
                break;
            case IF_NOT_EXIST:
                sb.append("ifNotExist");
                break;
            default:
                sb.append(type);
        }
        sb.append("(").append(dbObjectName).append(")");
        return sb.toString();
    }

    /**
     * Both the type and the object name must match. dbObjectName is dereferenced without a null
     * check.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Condition)) {
            return false;
        }
        Condition condition = (Condition) o;
        if (type != condition.type) {
            return false;
        }
        return dbObjectName.equals(condition.dbObjectName);
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + dbObjectName.hashCode();
        return result;
    }

}
