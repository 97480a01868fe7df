/*
 * Holds the localizable message texts for this package, reached through one shared instance built
 * by the factory.
 */
package com._1c.dmf.v8.logging.techlogevent;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList
{
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    /**
     * {0} takes the property name passed in.
     */
    @DefaultString("Undefined property {0}")
    String undefined_property(String prop);

}
