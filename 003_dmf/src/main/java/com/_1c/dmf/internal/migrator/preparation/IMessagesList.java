/*
 * Localized message texts for this package, reached through the shared Messages instance built by
 * LocalizableFactory. Each default text refers to arguments by position: {0} is the first
 * parameter and {1} the second.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.model.migration.DataTransfer;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {
  IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

  @DefaultString("Table transfer type {0} is not supported (transfer for table {1})")
  String table_transfer_type_is_not_supported(Class<? extends DataTransfer.TableTransfer> type, SqlIdentifier tableName);

  @DefaultString("Columns [{0}] was renamed before table {1} renamed")
  String columns_was_renamed_before_table(String columns, SqlIdentifier name);

  @DefaultString("Indexes [{0}] was renamed before table {1} renamed")
  String indexes_was_renamed_before_table(String indexes, SqlIdentifier name);
}
