/*
 * Turns a DbObjectName into the SQL operator that drops it. Tables and views get their own drop
 * statements, columns and constraints are dropped through an ALTER TABLE on the parent name, and
 * indexes are dropped with their parent table named. Any other type throws
 * UnexpectedEnumValueException.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.common.UnexpectedEnumValueException;
import com._1c.dmf.internal.migrator.DbObjectName;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.operators.SqlOperators;

public class DdlScriptHelper {
  public static SqlOperator dropObject(DbObjectName dbObjectName) {
    switch (dbObjectName.getType()) {
        case TABLE:
          return SqlOperators.dropTable(dbObjectName.getName());
        case COLUMN:
          return SqlOperators.alterTable(dbObjectName.getParentName(),
            SqlOperators.dropColumn(dbObjectName.getName()));
        case CONSTRAINT:
          return SqlOperators.alterTable(dbObjectName.getParentName(),
            SqlOperators.dropConstraint(dbObjectName.getName()));
        case INDEX:
          return SqlOperators.dropIndex(dbObjectName.getParentName(), dbObjectName.getName());
        case VIEW:
          return SqlOperators.dropView(dbObjectName.getName());
        default:
          throw new UnexpectedEnumValueException(dbObjectName.getType());
      }
  }
}
