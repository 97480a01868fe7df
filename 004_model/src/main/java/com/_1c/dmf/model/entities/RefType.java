package com._1c.dmf.model.entities;

/**
 * How a reference type names its table: ONE refers to one table, ANY to any table, and SELF is the
 * entity's own reference, the value that identifies its rows.
 */
public enum RefType {
	ONE,
	ANY,
	SELF
}
