/*
 * Declares the localized message reported when a migration step needs an index that the database
 * does not have; Messages is the proxy used for lookups.
 */
package com._1c.dmf.internal.migrator.migration.postgresql;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Database does not contain {0} index")
    String database_does_not_contain_index(SqlIdentifier indexName);
}
