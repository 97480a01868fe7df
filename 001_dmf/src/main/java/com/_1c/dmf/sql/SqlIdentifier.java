package com._1c.dmf.sql;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * Имя объекта БД. Имена сравниваются с учетом регистра, и в SQL они выводятся в кавычках, так что регистр
 * сохраняется.
 */
public final class SqlIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private SqlIdentifier(String name) {
        this.name = name;
    }

    public static SqlIdentifier name(String name) {
        Preconditions.checkNotNull(name, "name must not be null");
        return new SqlIdentifier(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SqlIdentifier && name.equals(((SqlIdentifier) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
