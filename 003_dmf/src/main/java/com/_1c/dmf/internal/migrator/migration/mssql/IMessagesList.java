/*
 * Localized messages for SQL Server migration steps; {0} receives the missing index name.
 */
package com._1c.dmf.internal.migrator.migration.mssql;

import com._1c.dmf.internal.migrator.DbObjectName;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList
{
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Database does not contain {0} index")
	String database_does_not_contain_index(DbObjectName indexName);
}
