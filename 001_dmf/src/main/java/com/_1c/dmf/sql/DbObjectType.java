package com._1c.dmf.sql;

/**
 * Вид объекта БД.
 */
public enum DbObjectType {
    TABLE,
    COLUMN,
    INDEX,
    VIEW,
    CONSTRAINT
}
