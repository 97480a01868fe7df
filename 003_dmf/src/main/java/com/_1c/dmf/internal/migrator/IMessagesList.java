/*
 * Declares the migrator package's localizable messages; Messages is the instance
 * LocalizableFactory builds from this interface.
 */
package com._1c.dmf.internal.migrator;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("No migration is created: call createMigration first")
    String migration_is_not_created();
}
