/*
 * Holds localizable messages for this package, built by LocalizableFactory; its one message puts
 * the given type into {0} when a constant expression cannot be created.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList
{
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Cannot create constant expression for {0}")
    String cannot_create_constant_expression(Class<?> type);
}
