/*
 * Localized texts for the errors raised while building default-value constants for database field
 * domains; LocalizableFactory supplies the implementation, and each method puts its domain into
 * placeholder {0}.
 */
package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {
	static final IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Db field domain {0} must have UNDEFINED type")
	String domain_must_have_undefined_type(DbFieldDomain dbFieldDomain);

	@DefaultString("Cannot create default value expression for db field domain {0}")
	String cannot_create_default_value_expression(DbFieldDomain dbFieldDomain);

}
