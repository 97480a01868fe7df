package com._1c.dmf.model.entities;

/**
 * The kinds of value a field can hold; a type list holds at most one type of each kind.
 */
public enum DataTypeKind {
	UNDEFINED,
	BOOLEAN,
	NUMERIC,
	STRING,
	DATETIME,
	BINARY,
	REF,
	ROWVERSION
}
