package com._1c.dmf.model.rowsources;

/**
 * Where the rows of a query come from. Row sources compare by identity: two sources over the same
 * entity, as in a self-join, stay two sources.
 */
public abstract class RowSource {
}
