/*
 * Localisable message lookup; Messages formats unsupported_evaluable with the visitor and
 * evaluable classes.
 */
package com._1c.dmf.model.visitor;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {

	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Visitor {0} is not supported {1}")
	String unsupported_evaluable(Class<?> visitor, Class<?> evaluable);
}
